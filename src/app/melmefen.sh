#!/bin/sh
# Starts Melmefen in the e4 workbench through the Equinox launcher, which exits the JVM when the
# window closes. The program reads and writes ./etc and reads ./template, so this folder is its
# working directory.
cd "$(dirname "$0")"
exec java ${MELMEFEN_VMARGS} \
  -Dosgi.framework=file:plugins/org.eclipse.osgi.jar \
  -jar plugins/org.eclipse.equinox.launcher.jar \
  -configuration configuration \
  -data workspace \
  -consoleLog \
  -clearPersistedState \
  "$@"
