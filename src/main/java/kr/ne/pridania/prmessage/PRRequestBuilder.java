/*
 * Glide RequestBuilder subclass whose overrides narrow each chaining method's return type to
 * PRRequestBuilder, so a chain such as load(uri).override(w, h).priority(p) stays typed as this
 * class. Most overrides delegate to the superclass and cast its result. The cast holds because
 * Glide's builder methods return either this builder or a clone of it, and Object.clone keeps the
 * runtime class. PRRequestManager.as creates the instances, and every typed load in that manager
 * goes through it.
 */
package kr.ne.pridania.prmessage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.BaseRequestOptions;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class PRRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so only classes in this package, such as PRRequestManager, can build one.
     * The request manager passed in is the one the request is tied to.
     */
    PRRequestBuilder(com.bumptech.glide.Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public PRRequestBuilder<TranscodeType> error(int value) {
        // value is a drawable resource id, shown when the load fails.
        return (PRRequestBuilder<TranscodeType>) super.error(value);
    }

    @Override
    public PRRequestBuilder<TranscodeType> load(Uri uri) {
        // Returns this rather than the super result, keeping the chain on this builder; the same
        // holds for load(Object) and addListener.
        super.load(uri);
        return this;
    }

    @Override
    public PRRequestBuilder<TranscodeType> load(Object model) {
        super.load(model);
        return this;
    }

    @Override
    public PRRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (PRRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public PRRequestBuilder<TranscodeType> optionalCenterInside() {
        return (PRRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public PRRequestBuilder<TranscodeType> optionalFitCenter() {
        return (PRRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    public PRRequestBuilder<TranscodeType> override(int width, int height) {
        // Target size in pixels, used instead of the size of the view or target the request is
        // loaded into.
        return (PRRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public PRRequestBuilder<TranscodeType> priority(Priority priority) {
        return (PRRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public <Y> PRRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        return (PRRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public PRRequestBuilder<TranscodeType> signature(Key key) {
        return (PRRequestBuilder<TranscodeType>) super.signature(key);
    }

    @Override
    public PRRequestBuilder<TranscodeType> sizeMultiplier(float value) {
        // Scales the target size; for example, 0.5 loads a 400x400 target at 200x200.
        return (PRRequestBuilder<TranscodeType>) super.sizeMultiplier(value);
    }

    @Override
    public PRRequestBuilder<TranscodeType> skipMemoryCache(boolean value) {
        return (PRRequestBuilder<TranscodeType>) super.skipMemoryCache(value);
    }

    @Override
    public PRRequestBuilder<TranscodeType> transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (PRRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Override
    public PRRequestBuilder<TranscodeType> useAnimationPool(boolean value) {
        return (PRRequestBuilder<TranscodeType>) super.useAnimationPool(value);
    }

    @Override
    public PRRequestBuilder<TranscodeType> addListener(com.bumptech.glide.request.RequestListener<TranscodeType> listener) {
        super.addListener(listener);
        return this;
    }

    @Override
    public PRRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
        // Copies the options set in the argument onto this builder's own options.
        return (PRRequestBuilder<TranscodeType>) super.apply(options);
    }

    @Override
    public PRRequestBuilder<TranscodeType> clone() {
        // Copies the builder, so one base request can branch into several without being changed,
        // and the copy keeps this class.
        return (PRRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public PRRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (PRRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public PRRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        // Chooses which data Glide writes to and reads from its disk cache for this request.
        return (PRRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @Override
    public PRRequestBuilder<TranscodeType> downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (PRRequestBuilder<TranscodeType>) super.downsample(strategy);
    }
}
