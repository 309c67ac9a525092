// Stand-in for Google Cast's receiver application metadata (never produced: no device is found).
package com.google.android.gms.cast;

public class ApplicationMetadata {
}
