package kr.ne.pridania.prmessage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import c.b.a.l;
import c.b.a.p.h;
import c.b.a.p.m;
import c.b.a.s.f_2;

/**
 * 개발자가 호출할 glide wrapper
 */
public class PRRequestManager extends l {

    /**
     * Request manager that hands out PRRequestBuilder and PRRequestOptions so the narrowed types
     * apply everywhere.
     */
    public PRRequestManager(c.b.a.e_2 glide, h lifecycle, m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }



    @Override
    protected void v(f_2 toSet) {
        // Wraps plain options in PRRequestOptions so later casts to the subclass on stored options
        // succeed.
        super.v(toSet instanceof PRRequestOptions
                ? (PRRequestOptions) toSet
                : new PRRequestOptions().a(toSet));
    }

    /**
     * PRRequestBuilder 를 반환하며 requestManager 를 request 에 연결합니다.
     * {@link PRRequestBuilder}
     */
    @Override
    public <ResourceType> PRRequestBuilder<ResourceType> l(
            Class<ResourceType> resourceClass) {
        // Every typed load goes through here, which is why the casts in m, n and loadUri hold.
        return new PRRequestBuilder<>(a, /*requestManager=*/ this, resourceClass, b);
    }

    @Override
    public PRRequestBuilder<Bitmap> m() {
        return (PRRequestBuilder<Bitmap>) super.m();
    }


    @Override
    public PRRequestBuilder<Drawable> n() {
        return (PRRequestBuilder<Drawable>) super.n();
    }

    /**
     * Cast holds because the super call builds through the overridden l method.
     */
    public PRRequestBuilder<Drawable> loadUri(Uri resourceUri) {
        return (PRRequestBuilder<Drawable>) super.s(resourceUri);
    }



}
