// Stand-in for the Agora RTC SDK: the CDN publishing settings, kept as given.
package io.agora.rtc;

public class PublisherConfiguration {
    public boolean owner;
    public int width, height, frameRate, bitRate, defaultLayout, streamLifeCycle;
    public String rawStreamUrl, publishUrl, injectStreamUrl;

    public static class Builder {
        private final PublisherConfiguration c = new PublisherConfiguration();

        public Builder owner(boolean owner) {
            c.owner = owner;
            return this;
        }

        public Builder size(int width, int height) {
            c.width = width;
            c.height = height;
            return this;
        }

        public Builder frameRate(int frameRate) {
            c.frameRate = frameRate;
            return this;
        }

        public Builder bitRate(int bitRate) {
            c.bitRate = bitRate;
            return this;
        }

        public Builder defaultLayout(int layout) {
            c.defaultLayout = layout;
            return this;
        }

        public Builder streamLifeCycle(int lifeCycle) {
            c.streamLifeCycle = lifeCycle;
            return this;
        }

        public Builder rawStreamUrl(String url) {
            c.rawStreamUrl = url;
            return this;
        }

        public Builder publishUrl(String url) {
            c.publishUrl = url;
            return this;
        }

        /**
         * The width and height are dropped here, while the SDK's builder also keeps the injected
         * stream's size.
         */
        public Builder injectStream(String url, int width, int height) {
            c.injectStreamUrl = url;
            return this;
        }

        public PublisherConfiguration build() {
            return c;
        }
    }
}
