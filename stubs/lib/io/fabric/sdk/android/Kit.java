// Stand-in for the crash-reporting/analytics SDK (Fabric), which is not served: a kit Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
