// Stand-in for the Fabric loader's part in applying mixins: a Java agent that runs the real Mixin transformer.
package host.agent;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.MixinEnvironment.Side;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/** Starts Mixin with the mod's config before the game loads, then passes every class it loads through Mixin. */
public final class MixinAgent implements ClassFileTransformer {
    private static final String MOD_ID = "village-quest";
    private static final String CONFIG = MOD_ID + ".mixins.json";
    /** The JDK, this agent and the libraries Mixin runs on are never mixin targets. */
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/",
        "host/agent/", "org/spongepowered/", "org/objectweb/asm/", "com/llamalad7/mixinextras/"
    };

    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation instrumentation) {
        try {
            HostMixinService.instrumentation = instrumentation;
            // Named outright: Mixin's own services (LaunchWrapper, ModLauncher) may come first on the class path.
            System.setProperty("mixin.service", HostMixinService.class.getName());
            MixinBootstrap.init();
            IMixinTransformer transformer = ((HostMixinService) MixinService.getService()).createTransformer();
            // The loader moves Mixin on to the DEFAULT phase; mixins only apply from there.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, Phase.INIT);
            gotoPhase.invoke(null, Phase.DEFAULT);
            // Client and integrated server share this process, as in a Fabric client.
            MixinEnvironment.getDefaultEnvironment().setSide(Side.CLIENT);
            Mixins.addConfiguration(CONFIG);
            // Only the mod id is set here. Fabric's bootstrap also gives each config a
            // compatibility level.
            for (Config config : Mixins.getConfigs()) {
                config.getConfig().decorate(FabricUtil.KEY_MOD_ID, MOD_ID);
            }
            MixinExtrasBootstrap.init();
            instrumentation.addTransformer(new MixinAgent(transformer));
        } catch (Throwable t) {
            halt("starting Mixin failed", t);
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
            byte[] bytes) {
        if (name == null || loader == null || loader == ClassLoader.getPlatformClassLoader() || redefined != null
                || skipped(name)) {
            return null;
        }
        try {
            String dotted = name.replace('/', '.');
            byte[] result = transformer.transformClassBytes(dotted, dotted, bytes);
            return result == bytes ? null : result;
        } catch (Throwable t) {
            // The JVM drops exceptions thrown here and loads the class unpatched, so stop instead.
            halt("applying mixins to " + name + " failed", t);
            return null;
        }
    }

    private static boolean skipped(String name) {
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static void halt(String what, Throwable t) {
        // The process's own stderr: a test runner may have replaced System.err with a buffer that halt never flushes.
        PrintStream err = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
        err.println("[host.agent] " + what + ":");
        t.printStackTrace(err);
        Runtime.getRuntime().halt(70);
    }
}
