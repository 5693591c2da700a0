// Stand-in for Velocity's Command (com.velocitypowered.api): what CommandManager registers.
package com.velocitypowered.api.command;

public interface Command {
}
