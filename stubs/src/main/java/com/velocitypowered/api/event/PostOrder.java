// Stand-in for Velocity's PostOrder (com.velocitypowered.api): listener order, first to last.
package com.velocitypowered.api.event;

public enum PostOrder {
    FIRST, EARLY, NORMAL, LATE, LAST
}
