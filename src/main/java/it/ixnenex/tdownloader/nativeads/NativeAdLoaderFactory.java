/*
 * Creates a loader by reflection from a class name given at run time.
 */
package it.ixnenex.tdownloader.nativeads;

/**
 * Builds a NativeAdLoader from its class name through its no-argument constructor.
 */
final class NativeAdLoaderFactory {

    static NativeAdLoader create(String className) throws Exception {
        // Throws if the class is missing, has no accessible no-argument constructor, or does not
        // implement NativeAdLoader (ClassCastException).
        return (NativeAdLoader) Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
