package com.dorratec.sniperTerrorist3d;

/**
 * Compile-time constants; callers inline these values, so changing them requires recompiling
 * callers.
 */
public class Consts {
        
    public static final boolean DEBUG               					= true; 
    // Name of the unity game object that will be sending messages to Unity
	public static final String UnityGameObjectReceiver              	= "UnityGameObjectReceiver";
}
