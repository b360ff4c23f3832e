package com.VelroFen.remoteprotocol

/**
 * Feature switch for changing the machine TEMPO from a remote; off.
 */
const val MACHINE_TEMPO_REMOTE_ENABLED: Boolean = false
