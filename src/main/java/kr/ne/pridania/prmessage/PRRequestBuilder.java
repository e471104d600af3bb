package kr.ne.pridania.prmessage;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import c.b.a.i;
import c.b.a.k;
import c.b.a.l;
import c.b.a.s.a_2;

import com.bumptech.glide.load.g;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.n.j;

/**
 * Narrows every chaining call to PRRequestBuilder so callers keep the subclass type through a
 * chain.
 */
public class PRRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable {

    /**
     * Package-private: only PRRequestManager is meant to construct it.
     */
    PRRequestBuilder(c.b.a.e_2 glide, l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public PRRequestBuilder<TranscodeType> g(int value) {
        return (PRRequestBuilder<TranscodeType>) super.g(value);
    }

    @Override
    public PRRequestBuilder<TranscodeType> q0(Uri uri) {
        // Returns this rather than the super result, keeping the chain on this builder; the same
        // holds for r0 and d0.
        super.q0(uri);
        return this;
    }

    @Override
    public PRRequestBuilder<TranscodeType> r0(Object model) {
        super.r0(model);
        return this;
    }

    @Override
    public PRRequestBuilder<TranscodeType> K() {
        return (PRRequestBuilder<TranscodeType>) super.K();
    }

    @Override
    public PRRequestBuilder<TranscodeType> L() {
        return (PRRequestBuilder<TranscodeType>) super.L();
    }

    @Override
    public PRRequestBuilder<TranscodeType> M() {
        return (PRRequestBuilder<TranscodeType>) super.M();
    }

    @Override
    public PRRequestBuilder<TranscodeType> P(int width, int height) {
        return (PRRequestBuilder<TranscodeType>) super.P(width, height);
    }

    @Override
    public PRRequestBuilder<TranscodeType> Q(i priority) {
        return (PRRequestBuilder<TranscodeType>) super.Q(priority);
    }

    @Override
    public <Y> PRRequestBuilder<TranscodeType> U(h<Y> option, Y value) {
        return (PRRequestBuilder<TranscodeType>) super.U(option, value);
    }

    @Override
    public PRRequestBuilder<TranscodeType> V(g key) {
        return (PRRequestBuilder<TranscodeType>) super.V(key);
    }

    @Override
    public PRRequestBuilder<TranscodeType> W(float value) {
        return (PRRequestBuilder<TranscodeType>) super.W(value);
    }

    @Override
    public PRRequestBuilder<TranscodeType> X(boolean value) {
        return (PRRequestBuilder<TranscodeType>) super.X(value);
    }

    @Override
    public PRRequestBuilder<TranscodeType> Y(com.bumptech.glide.load.l<Bitmap> transformation) {
        return (PRRequestBuilder<TranscodeType>) super.Y(transformation);
    }

    @Override
    public PRRequestBuilder<TranscodeType> c0(boolean value) {
        return (PRRequestBuilder<TranscodeType>) super.c0(value);
    }

    @Override
    public PRRequestBuilder<TranscodeType> d0(c.b.a.s.e_2<TranscodeType> listener) {
        super.d0(listener);
        return this;
    }

    @Override
    public PRRequestBuilder<TranscodeType> a(a_2<?> options) {
        return (PRRequestBuilder<TranscodeType>) super.a(options);
    }

    /**
     * Cast is valid because cloning preserves the runtime class.
     */
    @Override
    public PRRequestBuilder<TranscodeType> clone() {
        return (PRRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public PRRequestBuilder<TranscodeType> d(Class<?> resourceClass) {
        return (PRRequestBuilder<TranscodeType>) super.d(resourceClass);
    }

    @Override
    public PRRequestBuilder<TranscodeType> e(j strategy) {
        return (PRRequestBuilder<TranscodeType>) super.e(strategy);
    }

    @Override
    public PRRequestBuilder<TranscodeType> f(com.bumptech.glide.load.p.c.j strategy) {
        return (PRRequestBuilder<TranscodeType>) super.f(strategy);
    }
}
