/*
 * Produces minimal APKs for tests and registers them as installed apps. apk emits one dex class
 * with one static method through dexlib2, writes it to a file, then zips it as the only entry of
 * an APK. install adds a package record pointing at that file to Robolectric's shadow package
 * manager, so code that lists installed apps and reads their source directory finds the generated
 * APK.
 */
package it.soldevo.rpackdroid;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction10x;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction35c;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Builds the tests' own small APKs and installs them as apps in Robolectric's package manager. */
public final class TestApks {

    /**
     * Only static helpers; no instances.
     */
    private TestApks() {
    }

    /**
     * An APK whose classes.dex holds one method that makes a static call into each given class (type
     * descriptors such as "Landroid/app/admin/DevicePolicyManager;"; repeat one to call it more often).
     */
    public static File apk(File dir, String name, String... calledClasses) throws Exception {
        List<Instruction> code = new ArrayList<>();
        for (String type : calledClasses) {
            // With a register count of zero and all register slots zero, each invoke passes no
            // arguments, which fits the referenced method's empty parameter list and void return.
            code.add(new ImmutableInstruction35c(Opcode.INVOKE_STATIC, 0, 0, 0, 0, 0, 0,
                    new ImmutableMethodReference(type, "call", Collections.<String>emptyList(), "V")));
        }
        // Ends the body so execution cannot run past the last invoke; a void return fits the
        // method's "V" return type.
        code.add(new ImmutableInstruction10x(Opcode.RETURN_VOID));
        // The class descriptor embeds name, so APKs built under different names define different
        // classes.
        ImmutableMethod method = new ImmutableMethod("Lapp/" + name + "/Main;", "run", null, "V",
                AccessFlags.PUBLIC.getValue() | AccessFlags.STATIC.getValue(), null, null,
                new ImmutableMethodImplementation(1, code, null, null));
        File dex = new File(dir, name + ".dex");
        // writeDexFile takes a path, so the dex is first written to its own file and then copied
        // into the zip.
        DexFileFactory.writeDexFile(dex.getPath(), new ImmutableDexFile(Opcodes.getDefault(),
                Collections.singletonList(new ImmutableClassDef("Lapp/" + name + "/Main;",
                        AccessFlags.PUBLIC.getValue(), "Ljava/lang/Object;", null, null, null, null,
                        Collections.singletonList(method)))));
        File apk = new File(dir, name + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The archive holds classes.dex alone, with no manifest or resources; a caller needing
            // those has to merge this entry into another archive.
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(Files.readAllBytes(dex.toPath()));
            zip.closeEntry();
        }
        return apk;
    }

    /** Installs a non-system app whose APK is the given file. */
    public static ApplicationInfo install(String packageName, CharSequence label, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Both source directory fields point at the same file, so code reading either one finds
        // the APK.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        // Every app installed here requests this one permission; a caller can clear it afterwards
        // through the shadow's mutable package info.
        info.requestedPermissions = new String[]{"android.permission.SEND_SMS"};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info.applicationInfo;
    }
}
