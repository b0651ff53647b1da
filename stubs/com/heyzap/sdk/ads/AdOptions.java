// Stand-in for the Heyzap SDK's ad options; the overlay is created without any.
package com.heyzap.sdk.ads;

public final class AdOptions {
}
