// Maven puts no AAR on a class path: unpack classes.jar of every AAR that the project resolves
// and put it in the AAR's place, so that compilation and the tests see its classes.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def out = new File(project.build.directory, "aar")
def handler = new DefaultArtifactHandler("jar")
handler.addedToClasspath = true
def artifacts = new LinkedHashSet()
project.artifacts.each { a ->
    if (a.type != "aar") { artifacts << a; return }
    def jar = new File(out, "${a.groupId}/${a.artifactId}-${a.version}.jar")
    if (!jar.exists()) {
        jar.parentFile.mkdirs()
        def zip = new java.util.zip.ZipFile(a.file)
        def entry = zip.getEntry("classes.jar")
        if (entry != null) jar.bytes = zip.getInputStream(entry).bytes
        zip.close()
    }
    if (!jar.exists()) return
    def j = new DefaultArtifact(a.groupId, a.artifactId, a.versionRange, a.scope, "jar", null, handler)
    j.version = a.version
    j.file = jar
    j.dependencyTrail = a.dependencyTrail
    artifacts << j
}
project.setResolvedArtifacts(artifacts)
