/*
 * STAND-IN for the OCR engine SDK, which no registry serves: a client of the engine server (the
 * stand-in in stubs/ocrserver) at the engine's address, with only the calls that OcrSDK makes.
 * Arguments that the stand-in has no use for (skew, crop, masks, languages, forms, tables) are
 * taken and left alone.
 */
package com.synap.ocr.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class Engine {

    public static OCREngine createOCREngine(String apiKey, String address) {
        return new OCREngine(apiKey, address);
    }

    public static OCRResult doOCR(String imagePath, boolean upload, String boxesType, boolean formRecognition,
            String fileId, int pageIndex, boolean bCopy, boolean bSkew, boolean bCrop, boolean bTextOut,
            String regExp, String langs, String coord, String maskType, String outputFormat,
            String maskedImagePath, String finalImagePath, String formCsvPath, ROIBox roiBox, boolean bRemove,
            String skewMode, String formIdList, boolean bExtractTable, String tableOutputPath,
            String formTypeList, OCREngine engine) {
        return readPage(imagePath, fileId, pageIndex, bTextOut, bRemove, engine);
    }

    /** Reads the page as doOCR does, then keeps the text inside each box of both arrays, one box a line. */
    public static OCRResult doRecognize(String imagePath, boolean upload, String fileId, int pageIndex, String langs,
            boolean bRemove, ROIBox[] basicBoxes, ROIBox[] advancedBoxes, OCREngine engine) {
        OCRResult page = readPage(imagePath, fileId, pageIndex, true, bRemove, engine);
        String[] lines = page.getFullText().split("\n", -1);
        List<String> texts = new ArrayList<>();
        for (ROIBox[] boxes : new ROIBox[][] {basicBoxes, advancedBoxes}) {
            for (int i = 0; boxes != null && i < boxes.length; i++) {
                ROIBox box = boxes[i];
                List<String> parts = new ArrayList<>();
                for (int y = Math.max(box.getY(), 0); y < Math.min(box.getY() + box.getHeight(), lines.length); y++) {
                    String line = lines[y];
                    int from = Math.min(Math.max(box.getX(), 0), line.length());
                    parts.add(line.substring(from, Math.max(from, Math.min(box.getX() + box.getWidth(), line.length()))));
                }
                texts.add(String.join(" ", parts));
            }
        }
        return new OCRResult(page.getFid(), String.join("\n", texts));
    }

    public static void deleteTemporaryFiles(String fid, OCREngine engine) {
        post(engine, "/delete/" + fid, new LinkedMultiValueMap<>());
    }

    public static OCREngineStatus getStatus(OCREngine engine) {
        JSONObject result = (JSONObject) post(engine, "/status", new LinkedMultiValueMap<>()).get("result");
        return new OCREngineStatus((String) result.get("Engine"), (String) result.get("Version"),
                (String) result.get("Expired"), (Long) result.get("Running"), (Long) result.get("Pending"));
    }

    /** Uploads the file when fileId is empty, else asks for page pageIndex of fileId. */
    private static OCRResult readPage(String imagePath, String fileId, int pageIndex, boolean textOut, boolean remove,
            OCREngine engine) {
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        if (fileId == null || fileId.isEmpty()) {
            body.set("type", "upload");
            body.set("image", new FileSystemResource(imagePath));
        } else {
            body.set("type", "page");
            body.set("fid", fileId);
        }
        body.set("page_index", String.valueOf(pageIndex));
        body.set("textout", String.valueOf(textOut));
        JSONObject result = (JSONObject) post(engine, "/ocr", body).get("result");
        String fid = (String) result.get("fid");
        if (remove) {
            deleteTemporaryFiles(fid, engine);
        }
        return new OCRResult(fid, (String) result.get("full_text"));
    }

    private static JSONObject post(OCREngine engine, String path, MultiValueMap<String, Object> body) {
        body.set("api_key", engine.getApiKey());
        try {
            String answer = new RestTemplate().postForEntity(engine.getAddress() + path, body, String.class).getBody();
            JSONObject json = parse(answer);
            if ("fail".equals(json.get("status"))) {
                throw new OCRException(200, (String) json.get("result"));
            }
            return json;
        } catch (HttpStatusCodeException e) {
            throw new OCRException(e.getRawStatusCode(), e.getResponseBodyAsString());
        }
    }

    private static JSONObject parse(String answer) {
        try {
            return (JSONObject) new JSONParser().parse(answer);
        } catch (ParseException | ClassCastException e) {
            throw new OCRException(0, "not a JSON answer: " + answer);
        }
    }
}
