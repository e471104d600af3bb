/*
 * RequestOptions subclass that narrows the return type of each option setter to PRRequestOptions,
 * so chained calls stay typed as this class. PRRequestManager.setRequestOptions turns any plain
 * RequestOptions into this type by applying it onto a new PRRequestOptions, so options passed
 * through that method end up as this class. The casts hold because Glide's option methods return
 * this object or, once autoClone is set, a clone, and a clone keeps the runtime class.
 */
package kr.ne.pridania.prmessage;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public final class PRRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public PRRequestOptions apply(BaseRequestOptions<?> options) {
        // Settings made in the argument are copied over this object's settings.
        return (PRRequestOptions) super.apply(options);
    }

    @Override
    public PRRequestOptions autoClone() {
        // After this call, each change is made on a clone instead of on this object, so a shared
        // instance is left untouched.
        return (PRRequestOptions) super.autoClone();
    }

    @Override
    public PRRequestOptions clone() {
        return (PRRequestOptions) super.clone();
    }

    @Override
    public PRRequestOptions decode(Class<?> resourceClass) {
        return (PRRequestOptions) super.decode(resourceClass);
    }

    @Override
    public PRRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (PRRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public PRRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (PRRequestOptions) super.downsample(strategy);
    }

    @Override
    public PRRequestOptions error(int value) {
        return (PRRequestOptions) super.error(value);
    }

    @Override
    public PRRequestOptions lock() {
        super.lock();
        // Returns this directly because locking changes no option; a locked object cannot be
        // changed further unless autoClone is set.
        return this;
    }

    @Override
    public PRRequestOptions optionalCenterCrop() {
        return (PRRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public PRRequestOptions optionalCenterInside() {
        return (PRRequestOptions) super.optionalCenterInside();
    }

    @Override
    public PRRequestOptions optionalFitCenter() {
        return (PRRequestOptions) super.optionalFitCenter();
    }

    @Override
    public PRRequestOptions override(int width, int height) {
        return (PRRequestOptions) super.override(width, height);
    }

    @Override
    public PRRequestOptions priority(Priority priority) {
        return (PRRequestOptions) super.priority(priority);
    }

    @Override
    public <Y> PRRequestOptions set(Option<Y> option, Y value) {
        return (PRRequestOptions) super.set(option, value);
    }

    @Override
    public PRRequestOptions signature(Key key) {
        return (PRRequestOptions) super.signature(key);
    }

    @Override
    public PRRequestOptions sizeMultiplier(float value) {
        return (PRRequestOptions) super.sizeMultiplier(value);
    }

    @Override
    public PRRequestOptions skipMemoryCache(boolean value) {
        // true makes the request bypass Glide's memory cache for both reading and writing.
        return (PRRequestOptions) super.skipMemoryCache(value);
    }

    @Override
    public PRRequestOptions transform(Transformation<Bitmap> transformation) {
        // The transformation is applied to the decoded Bitmap; setting a new one here replaces
        // earlier transformations.
        return (PRRequestOptions) super.transform(transformation);
    }

    @Override
    public PRRequestOptions useAnimationPool(boolean value) {
        return (PRRequestOptions) super.useAnimationPool(value);
    }
}
