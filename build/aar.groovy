// Run by gmavenplus in generate-sources, after Maven resolved the dependencies.
// 1. Unpacks every AAR and points its artifact at its classes.jar (libs/*.jar merged in), so that
//    kotlinc, javac and surefire put it on the class path like a jar.
// 2. Runs Debian's aapt once over the app's res/ and every AAR's res/: R.java for the app and each
//    AAR package, and the resource apk that Robolectric loads.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def unpacked = new File(target, 'aars')
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
handler.extension = 'jar'
handler.language = 'java'

def framework = project.properties['android.framework']
def knownAttrs = null
def frameworkAttrs = {
    if (knownAttrs == null) {
        knownAttrs = [] as Set
        def out = ['aapt', 'dump', 'resources', framework].execute().text
        (out =~ /android:attr\/([A-Za-z0-9_]+)/).each { knownAttrs << it[1] }
    }
    knownAttrs
}

// aapt1 reads neither aapt2's <id name=...> shorthand nor framework attributes newer than its apk.
def fixRes = { File res ->
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.getText('UTF-8')
        def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        fixed = fixed.replaceAll(/<id name="([^"]+)">\s*<\/id>/, '<item type="id" name="$1"/>')
        fixed = fixed.replaceAll(/\s+android:([A-Za-z0-9_]+)="[^"]*"/) { all, name ->
            frameworkAttrs().contains(name) ? all : ''
        }
        fixed = fixed.replaceAll(/(?s)<item name="android:([A-Za-z0-9_]+)"[^>]*>.*?<\/item>/) { all, name ->
            frameworkAttrs().contains(name) ? all : ''
        }
        fixed = fixed.replaceAll(/\s*<attr name="android:([A-Za-z0-9_]+)"[^>]*\/>/) { all, name ->
            frameworkAttrs().contains(name) ? all : ''
        }
        fixed = fixed.replaceAll(/<item name="android:([A-Za-z0-9_]+)"[^>]*\/>/) { all, name ->
            frameworkAttrs().contains(name) ? all : ''
        }
        if (fixed != text) f.setText(fixed, 'UTF-8')
    }
}

def resDirs = []
def packages = [] as LinkedHashSet
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    def dir = new File(unpacked, "${a.groupId}-${a.artifactId}-${a.version}")
    def jar = new File(dir, 'classpath.jar')
    if (!jar.exists()) {
        ant.delete(dir: dir, quiet: true)
        ant.unzip(src: a.file, dest: dir)
        def res = new File(dir, 'res')
        if (res.isDirectory()) fixRes(res)
        def parts = []
        if (new File(dir, 'classes.jar').exists()) parts << 'classes.jar'
        if (new File(dir, 'libs').isDirectory()) parts << 'libs/*.jar'
        if (parts) {
            ant.zip(destfile: jar, duplicate: 'preserve') { zipgroupfileset(dir: dir, includes: parts.join(',')) }
        } else {
            ant.zip(destfile: jar, whenempty: 'create') { fileset(dir: dir, includes: 'nothing-here') }
        }
    }
    a.file = jar
    a.artifactHandler = handler
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists()) {
        def m = (manifest.getText('UTF-8') =~ /package="([^"]+)"/)
        if (m.find()) packages << m.group(1)
    }
}

def base = project.basedir
def rDir = new File(project.properties['r.dir'])
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', framework,
           '-J', rDir.path,
           '-F', new File(target, 'resources.ap_').path,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
def assets = new File(base, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
packages.remove('com.velteno.ixdaza')
if (packages) cmd += ['--extra-packages', packages.join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)
log.info("aapt: R for ${packages.size() + 1} packages from ${resDirs.size() + 1} res folders")
