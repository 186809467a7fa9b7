// Stand-in for BluetoothKit, which no registry here serves: part of a small working replacement (see BluetoothClient).
package com.inuker.bluetooth.library.search;

/** A BLE search of a given duration in milliseconds. */
public class SearchRequest {
    public final int duration;

    SearchRequest(int duration) {
        this.duration = duration;
    }

    public static class Builder {
        int duration;

        /**
         * Replaces the duration; BluetoothKit queues one search per call.
         */
        public Builder searchBluetoothLeDevice(int duration) {
            this.duration = duration;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(duration);
        }
    }
}
