/*
 * Terrain kinds; HordePathSystem enters only DRY, UNKNOWN and CLIFF, at base step costs of 1, 4
 * and 8.
 */
package com.pelvodor.theyarelegion.async;

public enum TerrainCellType {
    DRY,
    WATER,
    CLIFF,
    BLOCKED,
    UNKNOWN
}
