#!/usr/bin/env bash
# Rebuilds the map data in src/main/assets/map-gh/ from damascus.osm: the mapsforge map (map.map),
# the GraphHopper graph and the places table (places.tsv). Needs Debian's osmosis and
# libmapsforge-java, and Maven for GraphHopper's importer. CI does not run it.
set -euo pipefail
cd "$(dirname "$0")"
OUT=../src/main/assets/map-gh
rm -rf "$OUT" && mkdir -p "$OUT"

# /usr/bin/osmosis does not load the mapsforge writer plugin: launch it with a copy of its
# configuration that does.
conf=$(mktemp)
cp /etc/osmosis/plexus.conf "$conf"
for jar in mapsforge-map-writer mapsforge-core jts-core trove4j guava; do
  echo "load /usr/share/java/$jar.jar" >> "$conf"
done
java -cp /usr/share/java/plexus-classworlds.jar -Dapp.home=/usr/share/osmosis \
  -Dclassworlds.conf="$conf" org.codehaus.classworlds.Launcher \
  --read-xml file=damascus.osm \
  --mapfile-writer file="$OUT/map.map" type=ram bbox=33.5080,36.2950,33.5160,36.3100 \
  preferred-languages=en,ar tag-conf-file=tag-mapping.xml label-position=true
rm -f "$conf"

# The routing graph (car, CH profile "fastest") and the places table.
(cd .. && mvn -q -B -Pmapdata dependency:build-classpath -Dmdep.outputFile=target/mapdata-classpath.txt)
java -cp "$(cat ../target/mapdata-classpath.txt)" ImportGraph.java damascus.osm "$OUT"
