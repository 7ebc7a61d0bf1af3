# Sourced by the stand-ins' scripts: builds when a source is newer than the last build, then sets
# the class path and Robolectric's JVM options.
if [ ! -f target/test-classpath.txt ] || [ -n "$(find src stubs pom.xml -newer target/test-classpath.txt -print -quit)" ]; then
  mvn -B -q test-compile >&2
  touch target/test-classpath.txt
fi
CLASSPATH="target/test-classes:target/classes:target/androidx-test-monitor/classes.jar:$(cat target/test-classpath.txt)"
ROBOLECTRIC_JVM_OPTIONS="-Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Djava.net.preferIPv4Stack=true"
