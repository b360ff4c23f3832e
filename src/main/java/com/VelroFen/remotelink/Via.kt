package com.VelroFen.remotelink

/** Which radio a message arrived over. */
enum class Via { WIFI, BLUETOOTH }
