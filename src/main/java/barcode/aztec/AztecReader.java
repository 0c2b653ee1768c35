/*
 * Decodes an Aztec barcode from an image's bit matrix in two attempts. The detector is first run
 * with the flag false; if detecting or decoding fails, it is run again with the flag true. If that
 * attempt also fails, the exception from the first attempt is rethrown. On success, the result
 * points are sent to an optional callback from the hints, and the decoded text, raw bytes and
 * points are packed into a Result with optional metadata.
 */
package barcode.aztec;

import java.util.List;
import java.util.Map;

import barcode.Reader;
import barcode.Result;
import barcode.ResultPoint;
import barcode.ResultPointCallback;
import barcode.aztec.detector.Detector;
import barcode.common.BitMatrix;
import barcode.common.DecoderResult;

import org.zxing.core.BarcodeFormat;
import org.zxing.core.DecodeHintType;
import org.zxing.core.FormatException;
import org.zxing.core.NotFoundException;
import org.zxing.core.ResultMetadataType;
import org.zxing.core.aztec.decoder.Decoder;

import app.proto.x_2;

public final class AztecReader implements Reader {
    @Override // barcode.Reader
    public final Result decode(x_2 image, Map<DecodeHintType, ?> map) throws NotFoundException, FormatException {
        Object obj;
        int i = 0;
        // One detector is built from the matrix and reused by both attempts.
        BitMatrix matrix = image.e();
        Detector detector = new Detector(matrix);
        DecoderResult decoderResult = null;
        ResultPoint[] points = null;
        NotFoundException notFoundException;
        FormatException formatException;
        try {
            AztecDetectorResult detectorResult = detector.detect(false);
            // The points are taken before decoding, so they are known even if the decoder then
            // fails.
            points = (ResultPoint[]) detectorResult.n;
            decoderResult = new Decoder().decode(detectorResult);
            notFoundException = null;
            formatException = null;
        } catch (NotFoundException e) {
            notFoundException = e;
            formatException = null;
        } catch (FormatException e) {
            formatException = e;
            notFoundException = null;
        }
        // decoderResult stays null only when the first attempt threw, so this block runs only
        // after a failure.
        if (decoderResult == null) {
            // Second attempt; the first failure is reported if this one fails too
            try {
                AztecDetectorResult detectorResult = detector.detect(true);
                points = (ResultPoint[]) detectorResult.n;
                decoderResult = new Decoder().decode(detectorResult);
            } catch (NotFoundException | FormatException e) {
                // The first failure wins: a NotFoundException from the first attempt is rethrown
                // even if the second attempt threw a FormatException.
                if (notFoundException != null) {
                    throw notFoundException;
                }
                if (formatException != null) {
                    throw formatException;
                }
                // Reaching this line would need neither earlier exception to be set; the second
                // attempt's own exception is thrown then.
                throw e;
            }
        }
        // The callback is only called when the hints map exists and holds a callback under
        // NEED_RESULT_POINT_CALLBACK; it receives every point in order.
        if (map != null && (obj = map.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK)) != null) {
            ResultPointCallback callback = (ResultPointCallback) obj;
            int length = points.length;
            while (i < length) {
                callback.foundPossibleResultPoint(points[i]);
                i++;
            }
        }
        System.currentTimeMillis();
        Result result = new Result(decoderResult.text, decoderResult.rawBytes, points, BarcodeFormat.AZTEC, 0);
        List<byte[]> list = decoderResult.byteSegments;
        // Byte segments and error-correction level are attached as metadata only when the decoder
        // supplied them.
        if (list != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, list);
        }
        String str = decoderResult.ecLevel;
        if (str != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, str);
        }
        return result;
    }

    @Override // barcode.Reader
    public final void reset() {
    }
}
