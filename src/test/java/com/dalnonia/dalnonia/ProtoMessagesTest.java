/*
 * Round-trips the generated protobuf-lite messages through their wire form. Each test builds
 * messages with nested sub-messages, repeated fields, enums and bytes, then serializes them. The
 * bytes are parsed back and must equal the original, and a few fields are spot-checked. The last
 * test feeds malformed bytes and expects InvalidProtocolBufferException.
 */
package com.dalnonia.dalnonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.overlay.PencilType;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import org.junit.Test;

/** The protobuf-lite messages serialize with their builders and parse back to equal messages. */
public class ProtoMessagesTest {

    /**
     * Builds an immutable rect from edges given in left, top, right, bottom order.
     */
    private static ScreenInfoProto$Rect rect(int left, int top, int right, int bottom) {
        return ScreenInfoProto$Rect.newBuilder().setLeft(left).setTop(top).setRight(right).setBottom(bottom).build();
    }

    @Test
    public void screenInfoWithNestedMessagesRoundTrips() throws Exception {
        // word is nested inside line as a component, so parsing must rebuild two levels of
        // TextBlock.
        ScreenInfoProto$TextBlock word = ScreenInfoProto$TextBlock.newBuilder()
                .setText("hello").setLanguage("en").setRect(rect(1, 2, 30, 12)).build();
        ScreenInfoProto$TextBlock line = ScreenInfoProto$TextBlock.newBuilder()
                .setText("hello world").setRect(rect(1, 2, 80, 12)).addComponent(word).build();
        ScreenInfoProto$RecognizedText text = ScreenInfoProto$RecognizedText.newBuilder()
                .addTextBlock(line).setIsPartial(true)
                .setTextSource(ScreenInfoProto$RecognizedText.TextSource.TEXT_SOURCE_DIRECT_FROM_SOURCE).build();
        // screenInfo mixes a 64-bit time, a string and a bool with two nested messages and an
        // enum, covering several wire types in one message.
        ScreenInfoProto$ScreenInfo screenInfo = ScreenInfoProto$ScreenInfo.newBuilder()
                .setTimeMillis(1234567890123L).setHash("abc123").setIsFastImporting(true)
                .setScreenText(ScreenInfoProto$ScreenText.newBuilder().setRecognizedText(text).build())
                .setOriginalImage(ScreenInfoProto$Image.newBuilder().setWidth(1080).setHeight(1920)
                        .setFormat(ScreenInfoProto$Image.ImageFormat.JPEG).build())
                .build();
        // Two entries in the repeated crop field check that repeated messages keep their count and
        // order.
        ScreenInfoProto$SelectionInfo selection = ScreenInfoProto$SelectionInfo.newBuilder()
                .setTimestamp(42L).setRectOffsetInOriginalImage(rect(0, 100, 1080, 900))
                .addCropDEPRECATED(rect(5, 6, 7, 8)).addCropDEPRECATED(rect(9, 10, 11, 12)).build();
        ScreenInfoProto$FileInfo fileInfo = ScreenInfoProto$FileInfo.newBuilder()
                .setTimestamp(99L).setGlobalDocid("doc-1").setScreenInfo(screenInfo)
                .setThumbnailInfo(ScreenInfoProto$ThumbnailInfo.newBuilder().setDocid(7L).setSelectionInfo(selection).build())
                .setEditsSerialized(ByteString.copyFromUtf8("edits"))
                .build();

        // Equality on generated messages compares field values, so the parse must reproduce every
        // set field, nested ones included.
        ScreenInfoProto$FileInfo parsed = ScreenInfoProto$FileInfo.parseFrom(fileInfo.toByteArray());
        assertEquals(fileInfo, parsed);
        // The ByteString overloads are checked alongside the byte-array ones.
        assertEquals(screenInfo, ScreenInfoProto$ScreenInfo.parseFrom(screenInfo.toByteString()));
        ScreenInfoProto$TextBlock parsedLine = parsed.getScreenInfo().getScreenText().getRecognizedText().getTextBlock(0);
        assertEquals("hello", parsedLine.getComponent(0).getText());
        assertEquals(80, parsedLine.getRect().getRight());
        // Both repeated crops survive the round trip.
        assertEquals(2, parsed.getThumbnailInfo().getSelectionInfo().getCropDEPRECATEDCount());
        assertEquals(1920, parsed.getScreenInfo().getOriginalImage().getHeight());
    }

    @Test
    public void editsAndLogEntriesRoundTrip() throws Exception {
        // 0xFF00FF00 is negative as an int, so the stroke color exercises negative values. The
        // points use repeated floats, and the pencil type is an enum declared outside the message.
        EditorProto$Edits edits = EditorProto$Edits.newBuilder()
                .addEdit(EditorProto$Edit.newBuilder().setEditType(EditorProto$Edit.EditType.EDIT_TYPE_PENCIL)
                        .setPencilType(PencilType.PENCIL_TYPE_MARKER).setStrokeColor(0xFF00FF00).setStrokeWidth(10)
                        .addPointX(1.5f).addPointY(2.5f).addPointX(3.5f).addPointY(4.5f).build())
                .addEdit(EditorProto$Edit.newBuilder().setEditType(EditorProto$Edit.EditType.EDIT_TYPE_TEXT)
                        .setText("note").setTextX(10f).setTextY(20f).addTextMatrix(1f).setFillColor(0x80FFFFFF).build())
                .setThumbnailCropRectTop(33)
                .build();
        // The whole Edits list, including the top-level crop field, must come back equal.
        EditorProto$Edits parsedEdits = EditorProto$Edits.parseFrom(edits.toByteArray());
        assertEquals(edits, parsedEdits);
        assertEquals(PencilType.PENCIL_TYPE_MARKER, parsedEdits.getEditList().get(0).getPencilType());

        // The second entry sets only a timestamp and an event, so its unset fields must parse back
        // as defaults and still compare equal.
        LoggingProto$LogEntries entries = LoggingProto$LogEntries.newBuilder()
                .setId("device-id").setManufacturer("maker").setModel("model").setDevice("device").setSdk(35)
                .addLogEntry(LoggingProto$LogEntry.newBuilder().setTimestamp(1000L).setLanguage("de").setAppVersion(12)
                        .setFontScale(1.25f).setScaledDensity(2.75f).setHasPermanentKeys(true).setEvent("start")
                        .setDebug(ByteString.copyFrom(new byte[] {1, 2, 3})).build())
                .addLogEntry(LoggingProto$LogEntry.newBuilder().setTimestamp(2000L).setEvent("stop").build())
                .build();
        LoggingProto$LogEntries parsedEntries = LoggingProto$LogEntries.parseFrom(entries.toByteArray());
        assertEquals(entries, parsedEntries);
        assertEquals("stop", parsedEntries.getLogEntryList().get(1).getEvent());
    }

    @Test
    public void wrongBytesAreRejected() {
        // Field 2 (a nested message) announces 5 bytes but only 1 follows.
        byte[] truncated = {0x12, 0x05, 0x01};
        assertThrows(InvalidProtocolBufferException.class, () -> ScreenInfoProto$ScreenInfo.parseFrom(truncated));
        // 0x08 is the tag of field 1 as a varint. Every following byte has its continuation bit
        // set, so the varint never ends within its ten-byte maximum.
        byte[] badVarint = {0x08, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        assertThrows(InvalidProtocolBufferException.class, () -> LoggingProto$LogEntries.parseFrom(badVarint));
    }
}
