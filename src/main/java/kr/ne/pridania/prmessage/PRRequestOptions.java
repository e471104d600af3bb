package kr.ne.pridania.prmessage;

import android.graphics.Bitmap;

import c.b.a.i;
import c.b.a.s.a_2;
import c.b.a.s.f_2;

import com.bumptech.glide.load.g;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.l;
import com.bumptech.glide.load.n.j;

/**
 * Overrides each chaining call only to narrow the return type to PRRequestOptions, so chains keep
 * the subclass type without casts.
 */
public final class PRRequestOptions extends f_2 implements Cloneable {

    @Override
    public PRRequestOptions a(a_2<?> options) {
        return (PRRequestOptions) super.a(options);
    }

    @Override
    public PRRequestOptions b() {
        return (PRRequestOptions) super.b();
    }

    @Override
    public PRRequestOptions clone() {
        return (PRRequestOptions) super.clone();
    }

    @Override
    public PRRequestOptions d(Class<?> resourceClass) {
        return (PRRequestOptions) super.d(resourceClass);
    }

    @Override
    public PRRequestOptions e(j strategy) {
        return (PRRequestOptions) super.e(strategy);
    }

    @Override
    public PRRequestOptions f(com.bumptech.glide.load.p.c.j strategy) {
        return (PRRequestOptions) super.f(strategy);
    }

    @Override
    public PRRequestOptions g(int value) {
        return (PRRequestOptions) super.g(value);
    }

    /**
     * Returns this instead of the super result, so the chain stays on this instance even if the
     * parent returns another object.
     */
    @Override
    public PRRequestOptions J() {
        super.J();
        return this;
    }

    @Override
    public PRRequestOptions K() {
        return (PRRequestOptions) super.K();
    }

    @Override
    public PRRequestOptions L() {
        return (PRRequestOptions) super.L();
    }

    @Override
    public PRRequestOptions M() {
        return (PRRequestOptions) super.M();
    }

    @Override
    public PRRequestOptions P(int width, int height) {
        return (PRRequestOptions) super.P(width, height);
    }

    @Override
    public PRRequestOptions Q(i priority) {
        return (PRRequestOptions) super.Q(priority);
    }

    @Override
    public <Y> PRRequestOptions U(h<Y> option, Y value) {
        return (PRRequestOptions) super.U(option, value);
    }

    @Override
    public PRRequestOptions V(g key) {
        return (PRRequestOptions) super.V(key);
    }

    @Override
    public PRRequestOptions W(float value) {
        return (PRRequestOptions) super.W(value);
    }

    @Override
    public PRRequestOptions X(boolean value) {
        return (PRRequestOptions) super.X(value);
    }

    @Override
    public PRRequestOptions Y(l<Bitmap> transformation) {
        return (PRRequestOptions) super.Y(transformation);
    }

    @Override
    public PRRequestOptions c0(boolean value) {
        return (PRRequestOptions) super.c0(value);
    }
}
