/*
 * Holds the picker's settings as final fields filled once by the Builder, so they cannot change
 * after build. SelectImageActivity reads them directly.
 */
package net.oschina.app.improve.media.config;

/** What the image picker offers: how many images, the camera, a crop size, and who gets the picked files. */
public final class SelectOptions {

    public interface Callback {
        void doSelected(String[] images);
    }

    /**
     * By default the picker allows one image, no camera and no crop.
     */
    public final int selectCount;
    public final boolean hasCam;
    /**
     * A cropWidth of 0 means the picked paths are returned as they are. Only a positive width
     * triggers cropping, which also divides by cropHeight, so setCrop should get both sides.
     */
    public final int cropWidth;
    public final int cropHeight;
    public final Callback callback;

    private SelectOptions(Builder builder) {
        selectCount = builder.selectCount;
        hasCam = builder.hasCam;
        cropWidth = builder.cropWidth;
        cropHeight = builder.cropHeight;
        callback = builder.callback;
    }

    public static class Builder {
        private int selectCount = 1;
        private boolean hasCam;
        private int cropWidth;
        private int cropHeight;
        /**
         * The picker calls this on confirm without a null check, so set it before build.
         */
        private Callback callback;

        public Builder setSelectCount(int selectCount) {
            this.selectCount = selectCount;
            return this;
        }

        public Builder setHasCam(boolean hasCam) {
            this.hasCam = hasCam;
            return this;
        }

        public Builder setCrop(int width, int height) {
            cropWidth = width;
            cropHeight = height;
            return this;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public SelectOptions build() {
            return new SelectOptions(this);
        }
    }
}
