package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

import kr.ne.pridania.prmessage.MyGlideModule;
import kr.ne.pridania.prmessage.PRRequestManager;

/**
 * Registers MyGlideModule with Glide, which looks this class up by name, and has Glide build
 * PRRequestManager so that GlideBridge's cast holds. Written by hand in place of the annotation
 * processor's output, which would also generate a second set of request classes.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyGlideModule appGlideModule;

    /**
     * Glide creates this class by name through this constructor, so its signature must stay; the
     * context itself goes unused.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new MyGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    /**
     * No other Glide module is left out, so an empty set is enough.
     */
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Every RequestManager that Glide builds is a PRRequestManager. Building any other type
        // would make GlideBridge's cast fail.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle,
                                        RequestManagerTreeNode treeNode, Context context) {
                return new PRRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
