/*
 * Marks the app's Glide module so that Glide's annotation processing picks it up.
 */
package lpm.kz.kopilka.utilities;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class KopilkaAppGlideModule extends AppGlideModule {}
