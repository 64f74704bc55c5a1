package com.dalnonia.dalnonia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameShapeJobTest {
    @Test
    public void scratch() throws Exception {
        android.app.Application ctx = RuntimeEnvironment.getApplication();
        ctx.getContentResolver().acquireContentProviderClient(DataContentProvider.SCREENSHOT_URI).close();
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(120, 240, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream o1 = new java.io.ByteArrayOutputStream();
        System.out.println("SCRATCH compress " + bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o1) + " " + o1.size());
        app.overlay.RecentItem ri = new app.overlay.RecentItem(ctx, bmp);
        java.io.ByteArrayOutputStream o2 = new java.io.ByteArrayOutputStream();
        ri.renderToStream(o2);
        System.out.println("SCRATCH renderToStream " + o2.size());
        ScreenInfoProto$Image.Builder ib = ScreenInfoProto$Image.newBuilder();
        ib.setWidth(3).setHeight(4).setFormat(ScreenInfoProto$Image.ImageFormat.JPEG);
        ib.setPayloadFilename("abc.jpg");
        ScreenInfoProto$ScreenInfo si = ScreenInfoProto$ScreenInfo.newBuilder().setOriginalImage(ib.build()).build();
        ScreenInfoProto$ScreenInfo back = ScreenInfoProto$ScreenInfo.parseFrom(si.toByteArray());
        System.out.println("SCRATCH roundtrip '" + back.getOriginalImage().getPayloadFilename() + "' w=" + back.getOriginalImage().getWidth() + " ext=" + back.getOriginalImage().getIsExternalStorage() + " payload=" + back.getOriginalImage().getPayload().size());
        long id = ShareExportJobTest.storeCapture(ctx, 120, 240, 0xffff0000);
        for (java.io.File f : new java.io.File(ctx.getFilesDir(), "Clipvault").listFiles()) System.out.println("SCRATCH file " + f.getName() + " " + f.length());
        app.overlay.ThumbnailCursor rows = DataContentProvider.getBasicPropertiesOfSelectionsForQuery(ctx, null);
        System.out.println("SCRATCH tmb " + rows.getThumbnailFile(ctx, 0));
    }
}
