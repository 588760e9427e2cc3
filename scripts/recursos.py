#!/usr/bin/env python3
"""Android resources for the Maven build (run in generate-sources by pom.xml).

1. Unpacks each AAR that Maven listed in target/aars.txt; its classes (classes.jar, libs/*.jar) go to
   target/classes, its res/ (rewritten for aapt v1) to target/aar-res/.
2. Pins the app's ids to the committed R.java: a public.xml and an ids.xml go into a copy of src/main/res.
3. Runs aapt: target/resources.apk, the libraries' R classes (target/generated-sources/r), R.txt.
4. Fails if any id in the committed R.java differs from aapt's, and writes Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = sys.argv[1] if len(sys.argv) > 1 else "/usr/share/android-framework-res/framework-res.apk"
T = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(BASE, "target")
APP_RES = os.path.join(BASE, "src/main/res")
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
ASSETS = os.path.join(BASE, "src/main/assets")
R_JAVA = os.path.join(BASE, "src/main/java/info/milaren/moteros/R.java")
PAQUETE = "info.milaren.moteros"


def desempacar_aars():
    """Returns [(res dir, package)] in Maven order; classes go to target/classes."""
    rutas = open(os.path.join(T, "aars.txt")).read().strip()
    clases = os.path.join(T, "classes")
    os.makedirs(clases, exist_ok=True)
    salida = []
    for aar in [p for p in rutas.split(os.pathsep) if p.endswith(".aar")]:
        nombre = os.path.basename(aar)[:-4]
        destino = os.path.join(T, "aar", nombre)
        if not os.path.isdir(destino):
            with zipfile.ZipFile(aar) as z:
                z.extractall(destino)
        # Every time: the compile may have emptied target/classes.
        libs = os.path.join(destino, "libs")
        jars = [os.path.join(destino, "classes.jar")] + (
            [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")] if os.path.isdir(libs) else [])
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(clases, [n for n in z.namelist() if not n.startswith("META-INF/")])
        res = os.path.join(destino, "res")
        if not os.path.isdir(res):
            continue
        rtxt = os.path.join(destino, "R.txt")
        paquete = None
        if os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0:
            paquete = re.search(r'package="([^"]+)"', open(os.path.join(destino, "AndroidManifest.xml")).read()).group(1)
        salida.append((reescribir_res(res, os.path.join(T, "aar-res", nombre)), paquete))
    return salida


def reescribir_res(origen, destino):
    """aapt v1 (API 29) can't read some newer forms: rewrite them, drop -v31 and newer folders."""
    if os.path.isdir(destino):
        return destino
    os.makedirs(destino)
    for carpeta in sorted(os.listdir(origen)):
        m = re.search(r"-v(\d+)", carpeta)
        if m and int(m.group(1)) > 29:
            continue
        os.makedirs(os.path.join(destino, carpeta), exist_ok=True)
        for archivo in os.listdir(os.path.join(origen, carpeta)):
            src, dst = os.path.join(origen, carpeta, archivo), os.path.join(destino, carpeta, archivo)
            if carpeta.startswith("values") and archivo.endswith(".xml"):
                txt = open(src, encoding="utf-8").read()
                txt = re.sub(r"<id name=", '<item type="id" name=', txt)
                txt = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r' format="[^"]*"', "", m.group(0)), txt)
                txt = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                             r'<item type="dimen" name="\1" format="fraction">\2</item>', txt)
                open(dst, "w", encoding="utf-8").write(txt)
            else:
                shutil.copyfile(src, dst)
    # aapt v1 does not see an @+id of one layout from another: every layout id is declared in values too.
    ids = set()
    for carpeta in os.listdir(destino):
        if carpeta.startswith("layout"):
            for archivo in os.listdir(os.path.join(destino, carpeta)):
                ids.update(re.findall(r"@\+id/([\w.]+)", open(os.path.join(destino, carpeta, archivo), encoding="utf-8").read()))
    os.makedirs(os.path.join(destino, "values"), exist_ok=True)
    open(os.path.join(destino, "values", "ids_layouts.xml"), "w").write(
        "<resources>\n" + "".join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids)) + "</resources>\n")
    return destino


def ids_r_java():
    """[(type, field, id)] of the committed R.java."""
    tipo, salida = None, []
    for linea in open(R_JAVA, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", linea)
        if m:
            tipo = m.group(1)
        m = re.search(r"public static int (\w+) = (-?\d+);", linea)
        if m:
            salida.append((tipo, m.group(1), int(m.group(2)) & 0xFFFFFFFF))
    return salida


def nombres_app(res):
    """(type, mangled name) -> resource name, for every resource the app's res/ defines; and the @+id names."""
    nombres, ids = {}, set()
    tipos_valores = {"string-array": "array", "integer-array": "array", "array": "array", "declare-styleable": None}
    for carpeta in os.listdir(res):
        tipo_archivo = carpeta.split("-")[0]
        for archivo in os.listdir(os.path.join(res, carpeta)):
            ruta = os.path.join(res, carpeta, archivo)
            if tipo_archivo == "values":
                for e in ET.parse(ruta).getroot():
                    tipo = e.get("type") if e.tag == "item" else tipos_valores.get(e.tag, e.tag)
                    if tipo and e.get("name"):
                        nombres[(tipo, e.get("name").replace(".", "_"))] = e.get("name")
            else:
                nombres[(tipo_archivo, archivo.split(".")[0])] = archivo.split(".")[0]
                if archivo.endswith(".xml"):
                    ids.update(re.findall(r'@\+id/([\w.]+)', open(ruta, encoding="utf-8").read()))
    return nombres, ids


def res_fijado():
    """A copy of src/main/res with public.xml (ids pinned to R.java) and every id declared."""
    destino = os.path.join(T, "app-res")
    shutil.rmtree(destino, ignore_errors=True)
    shutil.copytree(APP_RES, destino)
    nombres, ids = nombres_app(APP_RES)
    publicos, faltan = [], []
    for tipo, campo, valor in ids_r_java():
        if tipo == "id":
            ids.add(campo)
            nombre = campo
        else:
            nombre = nombres.get((tipo, campo))
            if nombre is None:
                faltan.append(f"{tipo}/{campo}")
                continue
        publicos.append(f'  <public type="{tipo}" name="{nombre}" id="0x{valor:08x}"/>')
    if faltan:
        sys.exit("res/ no define: " + ", ".join(faltan))
    valores = os.path.join(destino, "values")
    os.makedirs(valores, exist_ok=True)
    open(os.path.join(valores, "public.xml"), "w").write("<resources>\n" + "\n".join(publicos) + "\n</resources>\n")
    open(os.path.join(valores, "ids_generados.xml"), "w").write(
        "<resources>\n" + "".join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids)) + "</resources>\n")
    return destino


def aapt(res_app, libs):
    fuentes = os.path.join(T, "aapt-r")
    shutil.rmtree(fuentes, ignore_errors=True)
    os.makedirs(fuentes)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", MANIFEST, "-I", FRAMEWORK,
           "-S", res_app]
    for res, _ in libs:
        cmd += ["-S", res]
    paquetes = [p for _, p in libs if p]
    if paquetes:
        cmd += ["--extra-packages", ":".join(paquetes)]
    if os.path.isdir(ASSETS):
        cmd += ["-A", ASSETS]
    cmd += ["-J", fuentes, "--output-text-symbols", T, "-F", os.path.join(T, "resources.apk")]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit("aapt falló:\n" + r.stdout + r.stderr)
    # El R de la app es el R.java commiteado: se queda el de las librerías nada más.
    os.remove(os.path.join(fuentes, *PAQUETE.split("."), "R.java"))
    destino = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(destino, ignore_errors=True)
    shutil.copytree(fuentes, destino)


def verificar_ids():
    aapt_ids = {}
    for linea in open(os.path.join(T, "R.txt")):
        partes = linea.split()
        if len(partes) == 4 and partes[0] == "int":
            aapt_ids[(partes[1], partes[2])] = int(partes[3], 16)
    malos = [f"{t}/{c}: R.java 0x{v:08x}, aapt {hex(aapt_ids.get((t, c), 0))}"
             for t, c, v in ids_r_java() if aapt_ids.get((t, c)) != v]
    if malos:
        sys.exit("ids distintos de R.java:\n" + "\n".join(malos))


def config_robolectric():
    carpeta = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(carpeta, exist_ok=True)
    open(os.path.join(carpeta, "test_config.properties"), "w").write(
        f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={os.path.join(T, 'resources.apk')}\n"
        f"android_custom_package={PAQUETE}\n")


if __name__ == "__main__":
    libs = desempacar_aars()
    aapt(res_fijado(), libs)
    verificar_ids()
    config_robolectric()
