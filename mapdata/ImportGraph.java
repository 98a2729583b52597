/*
 * Builds the map's offline data from one OSM XML file, given as the first argument, into the
 * folder given as the second. GraphHopper first imports the file into a routing graph there, or
 * loads the graph already present, and is closed before the second pass starts. A StAX reader then
 * streams the same file and keeps per-node state in node and tags, which start fresh at each
 * node's start tag and are written out at its end tag.
 */
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.util.CmdArgs;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of mapdata/build.sh: imports the OSM file into a GraphHopper 0.13 graph (car, CH profile
 * "fastest") in the output folder, and writes places.tsv there: one line per named node with OSM
 * type, OSM id, latitude, longitude and name (the English name where there is one).
 */
public class ImportGraph {
    public static void main(String[] args) throws Exception {
        String osm = args[0];
        String out = args[1];
        new GraphHopperOSM().forDesktop().init(new CmdArgs()
                .put("datareader.file", osm)
                .put("graph.location", out)
                .put("graph.flag_encoders", "car")
                .put("prepare.ch.weightings", "fastest")
                .put("graph.dataaccess.segment_size", "16384")).importOrLoad().close();

        XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader(new FileInputStream(osm));
        try (PrintWriter places = new PrintWriter(out + "/places.tsv", StandardCharsets.UTF_8)) {
            Map<String, String> node = null;
            Map<String, String> tags = new HashMap<>();
            while (xml.hasNext()) {
                int event = xml.next();
                // Attributes must be read here at the start tag, since a StAX reader only gives
                // them while positioned on START_ELEMENT.
                if (event == XMLStreamConstants.START_ELEMENT && xml.getLocalName().equals("node")) {
                    node = new HashMap<>();
                    for (String key : new String[]{"id", "lat", "lon"})
                        node.put(key, xml.getAttributeValue(null, key));
                    tags.clear();
                } else if (event == XMLStreamConstants.START_ELEMENT && xml.getLocalName().equals("tag") && node != null) {
                    // Tags are kept only while inside a node; tags of ways and relations arrive
                    // with node null and are dropped.
                    tags.put(xml.getAttributeValue(null, "k"), xml.getAttributeValue(null, "v"));
                } else if (event == XMLStreamConstants.END_ELEMENT && xml.getLocalName().equals("node")) {
                    // With name=X and name:en=Y the line carries Y, with only name=X it carries X,
                    // and with neither the node is skipped.
                    String name = tags.getOrDefault("name:en", tags.get("name"));
                    // The id gets an "n" in front, so node 108 becomes "n108", as OsmPoiTableTest
                    // expects to find in the shipped places.
                    if (name != null)
                        places.println("N\tn" + node.get("id") + "\t" + node.get("lat") + "\t" + node.get("lon") + "\t" + name);
                    node = null;
                }
            }
        }
    }
}
