/*
 * Checks that XMLHandler reads engine values from the raw engine.xml resource, with an external
 * XML file at the given path overriding it key by key.
 */
package com.Game.Engine.XML;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.TalraRix.Fallopio.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class XMLHandlerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The values of raw/engine.xml, overridden by an external file's; unknown keys and files. */
    @Test
    public void engineValuesWithOverrides() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // TemporaryFolder gives each test its own directory and deletes it afterwards.
        File external = folder.newFile("engine.xml");
        Files.write(external.toPath(), "<engine><project_dir>/other/</project_dir></engine>".getBytes("UTF-8"));

        XMLHandler values = new XMLHandler(activity, R.raw.engine, external.getPath());
        // project_dir comes from the external file, while project, absent there, still comes from
        // the resource.
        assertEquals("/other/", values.readXmlValue("project_dir"));
        assertEquals("com.TalraRix.Fallopio", values.readXmlValue("project"));
        // An unknown key yields this fixed text rather than null.
        assertEquals("Not Found in XML", values.readXmlValue("no_such_key"));

        // A path to a file that does not exist leaves only the resource's values.
        XMLHandler internal = new XMLHandler(activity, R.raw.engine, new File(folder.getRoot(), "missing.xml").getPath());
        assertEquals("/game/", internal.readXmlValue("project_dir"));
    }
}
