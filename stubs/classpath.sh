# Sourced by the stand-ins' scripts: builds once and sets the class path and Robolectric's JVM options.
if [ ! -f target/test-classpath.txt ] || [ ! -d target/test-classes/com/prilenix/stubs ]; then
  mvn -B -q test-compile >&2
fi
CLASSPATH="target/test-classes:target/classes:target/androidx-test-monitor/classes.jar:$(cat target/test-classpath.txt)"
ROBOLECTRIC_JVM_OPTIONS="-Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Djava.net.preferIPv4Stack=true"
