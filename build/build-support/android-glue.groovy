// Resource glue for the app module (run by gmavenplus in generate-sources):
//  1. res/ of every compile-scope AAR is copied to target/aar-res/<group>_<artifact>/res, rewritten
//     for aapt 1: <id name="x"/> becomes <item type="id" name="x"/>, and the framework attributes
//     listed in aapt.stripAndroidAttrs (default lStar, API 31) that framework-res.apk (API 29)
//     lacks are removed.
//  2. The manifest is merged as Android's build merges it (target/merged-manifest/AndroidManifest.xml).
//  3. aapt 1 compiles src/main/res (highest priority) + those dirs into the resource apk that
//     Robolectric reads, and writes R.java for the app and for every library package with resources.
//  4. com/android/tools/test_config.properties, read by Robolectric (binary resources mode).
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Node

def opt = { String k -> session.userProperties[k] ?: project.properties[k] }   // -Dk=v wins over the POM
def prop = { String k -> def v = opt(k); if (v == null) throw new IllegalStateException("property ${k} not set"); v as String }
def target = new File(project.build.directory)
def testClassesDir = new File(project.build.testOutputDirectory)
def resRoot = new File(target, 'aar-res')
def genDir = new File(prop('aapt.gen'))
def apk = new File(prop('aapt.apk'))
def manifest = new File(prop('android.manifest'))
def appRes = new File(prop('android.res'))
def frameworkRes = new File(prop('framework.res'))
def appPackage = prop('app.package')
def keepGeneratedAppR = (opt('aapt.keepGeneratedAppR') ?: 'false') == 'true'
def stripAttrs = (opt('aapt.stripAndroidAttrs') ?: '').split(/[,\s]+/).findAll { it } as Set

def aars = project.artifacts.findAll { it.type == 'aar' && it.scope in ['compile', 'runtime', 'provided'] }

def rewrite = { String xml ->
    xml = xml.replaceAll(/<id\s+name\s*=\s*"([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    stripAttrs.inject(xml) { s, a ->
        s.replaceAll(/\s+android:${a}\s*=\s*"[^"]*"/, '')
         .replaceAll(/(?s)<item\s+name\s*=\s*"android:${a}"\s*>.*?<\/item>/, '')
         .replaceAll(/<attr\s+name\s*=\s*"android:${a}"\s*\/>/, '')
    }
}

// --- 1: library resources (skipped when nothing changed) --------------------------------------
def stampText = aars.collect { "${it.file} ${it.file.length()}" }.sort().join('\n') + "\nstrip=${stripAttrs.sort()}\n"
def stamp = new File(target, 'aar-res.stamp')
def upToDate = stamp.isFile() && stamp.text == stampText
if (!upToDate) resRoot.deleteDir()
def libs = []   // [package, resDir], in dependency order
aars.each { a ->
    def owner = "${a.groupId}:${a.artifactId}:${a.version}"
    def resDir = new File(resRoot, "${a.groupId}_${a.artifactId}/res")
    new ZipFile(a.file).withCloseable { zip ->
        def resEntries = zip.entries().toList().findAll { !it.directory && it.name.startsWith('res/') }
        if (!resEntries) return
        def m = zip.getEntry('AndroidManifest.xml')
        def pkg = m ? (zip.getInputStream(m).getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null } : null
        if (pkg == null) throw new IllegalStateException("${owner} has resources but no package in its manifest")
        if (!upToDate) resEntries.each { e ->
            def f = new File(resDir.parentFile, e.name)
            f.parentFile.mkdirs()
            if (e.name.endsWith('.xml')) f.setText(rewrite(zip.getInputStream(e).getText('UTF-8')), 'UTF-8')
            else f.withOutputStream { it << zip.getInputStream(e) }
        }
        libs << [pkg, resDir]
    }
}
if (!upToDate) { target.mkdirs(); stamp.text = stampText }
log.info("[android-glue] ${aars.size()} AARs, ${libs.size()} with resources" + (upToDate ? ' (unchanged)' : ' (extracted)'))

// --- 2: the merged manifest ---------------------------------------------------------------------
// The app's manifest plus, from each AAR, its permissions and <application> entries with their
// meta-data: ${applicationId} filled in, relative class names made whole, tools: attributes dropped.
// What the app (or an earlier library) declares wins: an entry named again only gains the attributes
// and children it lacks, so ComponentDiscoveryService gathers every Firebase library's registrars.
def ANDROID = 'http://schemas.android.com/apk/res/android'
def dbf = DocumentBuilderFactory.newInstance().with { namespaceAware = true; it }
def parse = { String xml -> dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.replace('${applicationId}', appPackage).getBytes('UTF-8'))) }
def children = { Node n -> (0..<n.childNodes.length).collect { n.childNodes.item(it) }.findAll { it.nodeType == Node.ELEMENT_NODE } }
def attrs = { Node n -> (0..<n.attributes.length).collect { n.attributes.item(it) } }
def sig
sig = { Node e -> e.getAttributeNS(ANDROID, 'name') ? "${e.tagName} ${e.getAttributeNS(ANDROID, 'name')}"
        : "${e.tagName}(${attrs(e).collect { "${it.name}=${it.value}" }.sort().join(',')})[${children(e).collect { sig(it) }.join(',')}]" }
def merge
merge = { Node parent, Node e, Node before = null ->
    def same = children(parent).find { sig(it) == sig(e) }
    if (same == null) { parent.insertBefore(e, before); return }
    attrs(e).each { a -> if (!same.hasAttributeNS(a.namespaceURI, a.localName)) same.setAttributeNodeNS(a.cloneNode(true)) }
    children(e).each { merge(same, it) }
}
def merged = parse(manifest.getText('UTF-8'))
def application = merged.documentElement.getElementsByTagName('application').item(0)
aars.each { a ->
    def text = new ZipFile(a.file).withCloseable { zip -> zip.getEntry('AndroidManifest.xml')?.with { zip.getInputStream(it).getText('UTF-8') } }
    if (text == null) return
    def lib = parse(text).documentElement
    def pkg = lib.getAttribute('package')
    def clean
    clean = { Node e ->
        attrs(e).findAll { it.namespaceURI == 'http://schemas.android.com/tools' }.each { e.removeAttributeNode(it) }
        def name = e.getAttributeNS(ANDROID, 'name')
        if (e.tagName in ['activity', 'activity-alias', 'service', 'receiver', 'provider'] && (name && !name.contains('.') || name.startsWith('.')))
            e.setAttributeNS(ANDROID, 'android:name', pkg + (name.startsWith('.') ? '' : '.') + name)
        children(e).each { clean(it) }
        e
    }
    children(lib).findAll { it.tagName in ['uses-permission', 'uses-permission-sdk-23', 'permission'] }
        .each { merge(merged.documentElement, clean(merged.importNode(it, true)), application) }
    children(lib).findAll { it.tagName == 'application' }.each { app ->
        children(app).each { merge(application, clean(merged.importNode(it, true))) }
    }
}
def mergedManifest = new File(target, 'merged-manifest/AndroidManifest.xml')
mergedManifest.parentFile.mkdirs()
TransformerFactory.newInstance().newTransformer().transform(new DOMSource(merged), new StreamResult(mergedManifest))
manifest = mergedManifest

// --- 3: aapt ---------------------------------------------------------------------------------
genDir.deleteDir(); genDir.mkdirs(); apk.parentFile.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '--min-sdk-version', prop('android.minSdk'), '--target-sdk-version', prop('android.targetSdk'),
           '-M', manifest.path, '-I', frameworkRes.path, '-S', appRes.path]
libs.each { cmd += ['-S', it[1].path] }
def extra = libs.collect { it[0] }.unique() - appPackage
if (extra) cmd += ['--extra-packages', extra.join(':')]
cmd += ['-J', genDir.path, '-F', apk.path]
def t0 = System.currentTimeMillis()
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def output = proc.inputStream.getText('UTF-8')
def rc = proc.waitFor()
if (output.trim()) log.info('[android-glue] aapt: ' + output.trim())
if (rc != 0) throw new IllegalStateException("aapt failed (exit ${rc}); command: ${cmd.join(' ')}")
log.info("[android-glue] aapt: R for ${appPackage} + ${extra.size()} library packages, ${apk.name} in ${System.currentTimeMillis() - t0} ms")
if (!keepGeneratedAppR) new File(genDir, appPackage.replace('.', '/') + '/R.java').delete()

// A stripped framework attribute leaves library code without its R.styleable.X_android_<attr>
// index (androidx.core's ColorStateListItem_android_lStar): alias it to the library's own X_<attr>
// so that such code reads the app-namespace value instead of failing with NoSuchFieldError.
if (stripAttrs) genDir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (f.name != 'R.java') return
    def text = f.getText('UTF-8')
    def added = new StringBuilder()
    stripAttrs.each { a ->
        (text =~ /public static (?:final )?int (\w+)_${a}\s*=\s*(\d+);/).each { all, styleable, idx ->
            if (!text.contains("int ${styleable}_android_${a}")) added << "        public static final int ${styleable}_android_${a} = ${idx};\n"
        }
    }
    def i = text.indexOf('public static final class styleable {')
    if (added && i >= 0) {
        i = text.indexOf('\n', i) + 1
        f.setText(text.substring(0, i) + added + text.substring(i), 'UTF-8')
    }
}

// --- 4: Robolectric ----------------------------------------------------------------------------
def cfg = new File(testClassesDir, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props.setProperty('android_merged_manifest', manifest.absolutePath)
props.setProperty('android_resource_apk', apk.absolutePath)
props.setProperty('android_custom_package', appPackage)
cfg.withWriter('UTF-8') { props.store(it, 'written by android-glue.groovy') }
