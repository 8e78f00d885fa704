package uploader2

import androidx.work.NetworkType

/**
 * Whether an upload may use cellular data, as the network WorkManager waits for: any connected
 * network when allowed, else an unmetered one.
 */
fun Boolean.toNetworkType(): NetworkType =
    if (this) NetworkType.CONNECTED else NetworkType.UNMETERED
