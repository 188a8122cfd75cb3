/*
 * Checks that the merged manifest declares exactly one GlideModule and that its applyOptions sets
 * the GlideBuilder's decode format to PREFER_ARGB_8888.
 */
package com.calvotro.marshmello.songs;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndItAsksForArgb8888() throws Exception {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());

        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);

        // The format is read from the builder's declared field by reflection, with setAccessible
        // lifting the access check; a library without a field of that name makes getDeclaredField
        // throw NoSuchFieldException.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
