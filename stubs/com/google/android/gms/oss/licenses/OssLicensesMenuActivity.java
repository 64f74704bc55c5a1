// Stand-in for the OSS licenses plugin library (com.google.android.gms:play-services-oss-licenses):
// OssLicensesMenuActivity, a plain Activity listing the bundled third-party licenses. Like the library it
// reads the raw resources third_party_license_metadata ("offset:length name" per line) and
// third_party_licenses; without them the list is empty. Tapping a name shows its license text.
// Must be declared in the app manifest.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OssLicensesMenuActivity extends Activity {
    private static String activityTitle = "Open source licenses";

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(activityTitle);
        final List<String> names = new ArrayList<>();
        final List<long[]> ranges = new ArrayList<>();
        String metadata = readRaw("third_party_license_metadata");
        if (metadata != null) {
            for (String line : metadata.split("\n")) {
                int space = line.indexOf(' ');
                int colon = line.indexOf(':');
                if (space < 0 || colon < 0 || colon > space) continue;
                try {
                    ranges.add(new long[]{Long.parseLong(line.substring(0, colon)),
                            Long.parseLong(line.substring(colon + 1, space))});
                    names.add(line.substring(space + 1).trim());
                } catch (NumberFormatException ignored) {
                    // A malformed line is skipped.
                }
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            String licenses = readRaw("third_party_licenses");
            long[] range = ranges.get(position);
            String text = "";
            if (licenses != null) {
                byte[] bytes = licenses.getBytes(StandardCharsets.UTF_8);
                int start = (int) Math.min(range[0], bytes.length);
                int end = (int) Math.min(range[0] + range[1], bytes.length);
                text = new String(bytes, start, end - start, StandardCharsets.UTF_8);
            }
            new AlertDialog.Builder(this).setTitle(names.get(position)).setMessage(text)
                    .setPositiveButton(android.R.string.ok, null).show();
        });
        setContentView(list);
    }

    private String readRaw(String name) {
        Resources resources = getResources();
        int id = resources.getIdentifier(name, "raw", getPackageName());
        if (id == 0) return null;
        try (InputStream in = resources.openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | Resources.NotFoundException e) {
            return null;
        }
    }
}
