package com.valdelix.baselibrary.model;

/**
 * The drone models a device reports in its type-0x01 frame: byte n gives drone<n>, any other no_drone.
 */
public enum DroneEnum {
    no_drone, drone1, drone2, drone3, drone5, drone6, drone7, drone8, drone10, drone11, drone13, drone15, drone16,
    drone28, drone34, drone35
}
