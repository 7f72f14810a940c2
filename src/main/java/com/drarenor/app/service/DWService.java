package com.drarenor.app.service;

/**
 * Marker of a service interface that the container registers and the dispatcher calls.
 */
public interface DWService {
}
