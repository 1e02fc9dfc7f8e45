package com.valdalia.iwi.managers;

/** Marker interface for listeners registered with the managers. */
public interface Listener
{
    
}
