package com.htc.glassesca.connection.wifi

import com.htc.glassesca.connection.BaseConnection

/**
 * The Wi-Fi (TLS-PSK) link. Only its type is used here: FileSender sizes its reads by it.
 */
abstract class TlsPskConnection : BaseConnection()
