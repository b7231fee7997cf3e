#!/usr/bin/env python3
"""Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied into
target/aar/main (classes to target/classes) and target/aar/test (test-only ones, classes to
target/test-classes), compiles the app's and the libraries' resources with Debian's aapt into R
classes and target/resources.ap_, and writes Robolectric's test_config.properties."""
import os, re, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unjar(data, into):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if not name.endswith("/") and not name.startswith("META-INF/"):
                jar.extract(name, into)


def unpack(aar, classes_dir, res_dirs, packages):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with z.open(entry) as jar:
                    unjar(jar, classes_dir)
        if name.startswith("androidx."):
            return  # AndroidX resources clash with the support library's: classes only
        package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
        if res:
            out = os.path.join(target, "aar-res", name)
            for entry in res:
                z.extract(entry, out)
            res_dirs.append(os.path.join(out, "res"))
            packages.append(package)


def main():
    res_dirs, packages = [], []
    main_dir, test_dir = os.path.join(target, "aar", "main"), os.path.join(target, "aar", "test")
    main_aars = sorted(os.listdir(main_dir)) if os.path.isdir(main_dir) else []
    for aar in main_aars:
        unpack(os.path.join(main_dir, aar), os.path.join(target, "classes"), res_dirs, packages)
    if os.path.isdir(test_dir):
        for aar in sorted(set(os.listdir(test_dir)) - set(main_aars)):
            unpack(os.path.join(test_dir, aar), os.path.join(target, "test-classes"), [], [])

    r_dir = os.path.join(target, "generated-sources", "r")
    os.makedirs(r_dir, exist_ok=True)
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK, "-J", r_dir, "-F", apk,
           "-S", os.path.join(base, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    if packages:
        cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)

    app_package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    config_dir = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, app_package))


main()
