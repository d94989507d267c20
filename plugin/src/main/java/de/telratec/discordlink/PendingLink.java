package de.telratec.discordlink;

import java.time.Instant;
import java.util.UUID;

/**
 * A link code issued in game and not yet redeemed on Discord.
 */
public record PendingLink(String code, UUID minecraftUuid, String playerName, Instant expiresAt) {

    /**
     * A code counts as expired from the instant expiresAt itself, because isBefore is strict.
     */
    public boolean expired() {
        return !Instant.now().isBefore(this.expiresAt);
    }
}
