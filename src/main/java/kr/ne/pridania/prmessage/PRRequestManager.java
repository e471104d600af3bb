package kr.ne.pridania.prmessage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * 개발자가 호출할 glide wrapper
 */
public class PRRequestManager extends RequestManager {

    /**
     * Request manager that hands out PRRequestBuilder and PRRequestOptions so the narrowed types
     * apply everywhere.
     */
    public PRRequestManager(com.bumptech.glide.Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }



    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // Wraps plain options in PRRequestOptions so later casts to the subclass on stored options
        // succeed.
        super.setRequestOptions(toSet instanceof PRRequestOptions
                ? toSet
                : new PRRequestOptions().apply(toSet));
    }

    /**
     * PRRequestBuilder 를 반환하며 requestManager 를 request 에 연결합니다.
     * {@link PRRequestBuilder}
     */
    @Override
    public <ResourceType> PRRequestBuilder<ResourceType> as(
            Class<ResourceType> resourceClass) {
        // Every typed load goes through here, which is why the casts in asBitmap, asDrawable and loadUri hold.
        return new PRRequestBuilder<>(glide, /*requestManager=*/ this, resourceClass, context);
    }

    @Override
    public PRRequestBuilder<Bitmap> asBitmap() {
        return (PRRequestBuilder<Bitmap>) super.asBitmap();
    }


    @Override
    public PRRequestBuilder<Drawable> asDrawable() {
        return (PRRequestBuilder<Drawable>) super.asDrawable();
    }

    /**
     * Cast holds because the super call builds through the overridden as method.
     */
    public PRRequestBuilder<Drawable> loadUri(Uri resourceUri) {
        return (PRRequestBuilder<Drawable>) super.load(resourceUri);
    }



}
