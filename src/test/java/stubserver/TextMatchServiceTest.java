package stubserver;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TextMatchServiceTest {

    @Test
    public void mixedLineIsTaggedByKind() throws Exception {
        Catalogue catalogue = Catalogue.load(new File(StubServer.dataDir(), "catalogue.json"));
        TextMatchService.Line line = new TextMatchService.Line();
        line.text = "Call Nordwind on +1 555 123 4567, help@calla.example or www.calla.example: NW-PS2 and XK-200 kettle";

        List<String> tags = new ArrayList<String>();
        for (JsonObject r : TextMatchService.tagLine(line, catalogue)) {
            tags.add(r.get("type").getAsString() + " " + r.get("text").getAsString()
                    + (r.has("query") ? " " + r.get("query").getAsString() : ""));
        }

        assertEquals("[EMAIL help@calla.example, URL www.calla.example, PHONE +1 555 123 4567, NOUN Call, BRAND Nordwind,"
                + " RSAS B0STUB0003 NW-PS2, NOUN and, MODELNUM XK-200, NOUN kettle]", tags.toString());
    }
}
