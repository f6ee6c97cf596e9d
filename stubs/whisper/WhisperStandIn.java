// Stand-in for the whisper.cpp command line program (a host program with a downloaded speech model
// that can't be had here). It takes whisper-cli's arguments, finds the spans of the 16-bit PCM WAV
// where sound rises above the noise floor, and writes them in whisper.cpp's --output-json form with
// a bracketed note in place of words (it recognizes no speech).
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class WhisperStandIn {
    public static void main(String[] args) throws IOException {
        String model = null, wav = null, outBase = null, language = "en";
        boolean json = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-m", "--model" -> model = args[++i];
                case "-f", "--file" -> wav = args[++i];
                case "-of", "--output-file" -> outBase = args[++i];
                case "-l", "--language" -> language = args[++i];
                case "-oj", "--output-json" -> json = true;
                case "-t", "--threads" -> i++;
                default -> { }
            }
        }
        if (model == null || !Files.isRegularFile(Path.of(model))) {
            System.err.println("error: failed to load model '" + model + "'");
            System.exit(2);
        }
        if (wav == null || !Files.isRegularFile(Path.of(wav))) {
            System.err.println("error: input file not found '" + wav + "'");
            System.exit(2);
        }
        byte[] bytes = Files.readAllBytes(Path.of(wav));
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 16000, channels = 1, dataStart = -1, dataLength = 0;
        for (int pos = 12; pos + 8 <= bytes.length; ) {
            String id = new String(bytes, pos, 4, java.nio.charset.StandardCharsets.US_ASCII);
            int size = buf.getInt(pos + 4);
            if (id.equals("fmt ")) {
                channels = buf.getShort(pos + 10);
                rate = buf.getInt(pos + 12);
            } else if (id.equals("data")) {
                dataStart = pos + 8;
                dataLength = Math.min(size < 0 ? Integer.MAX_VALUE : size, bytes.length - dataStart);
                break;
            }
            pos += 8 + size + (size & 1);
        }
        if (dataStart < 0) {
            System.err.println("error: failed to read WAV file '" + wav + "'");
            System.exit(3);
        }
        // 20 ms windows; a window is loud when its mean amplitude passes 4x the quietest tenth.
        int frame = Math.max(1, rate / 50) * channels;
        int samples = dataLength / 2;
        int windows = samples / frame;
        double[] level = new double[windows];
        for (int w = 0; w < windows; w++) {
            long sum = 0;
            for (int s = 0; s < frame; s++) sum += Math.abs(buf.getShort(dataStart + 2 * (w * frame + s)));
            level[w] = (double) sum / frame;
        }
        double[] sorted = level.clone();
        java.util.Arrays.sort(sorted);
        double floor = windows == 0 ? 0 : sorted[windows / 10];
        double threshold = Math.max(300, floor * 4);
        List<long[]> spans = new ArrayList<>();
        int start = -1, quiet = 0;
        for (int w = 0; w <= windows; w++) {
            boolean loud = w < windows && level[w] > threshold;
            if (loud) {
                if (start < 0) start = w;
                quiet = 0;
            } else if (start >= 0 && (++quiet >= 25 || w == windows)) {
                // A span ends after half a second of quiet.
                int end = w - quiet + 1;
                if (end - start >= 5) spans.add(new long[] {start * 20L, end * 20L});
                start = -1;
                quiet = 0;
            }
            if (w % Math.max(1, windows / 4) == 0 && windows > 0) {
                System.out.println("whisper_print_progress_callback: progress = " + (100L * w / windows) + "%");
            }
        }
        StringBuilder out = new StringBuilder("{\"result\":{\"language\":\"").append(language.equals("auto") ? "en" : language)
            .append("\"},\"transcription\":[");
        for (int i = 0; i < spans.size(); i++) {
            long[] span = spans.get(i);
            String text = "[speech " + (span[1] - span[0]) / 100 / 10.0 + " s]";
            System.out.printf("[%s --> %s]  %s%n", stamp(span[0]), stamp(span[1]), text);
            if (i > 0) out.append(',');
            out.append("{\"offsets\":{\"from\":").append(span[0]).append(",\"to\":").append(span[1])
                .append("},\"text\":\"").append(text).append("\"}");
        }
        out.append("]}");
        if (json && outBase != null) Files.writeString(Path.of(outBase + ".json"), out.toString());
    }

    private static String stamp(long ms) {
        return String.format("%02d:%02d:%02d.%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000);
    }
}
