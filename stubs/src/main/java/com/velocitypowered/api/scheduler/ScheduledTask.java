// Stand-in for the Velocity proxy API (com.velocitypowered.api), written from the calls of VLink and bStats.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {

    void cancel();
}
