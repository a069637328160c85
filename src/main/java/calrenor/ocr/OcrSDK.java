package calrenor.ocr;

import com.synap.ocr.sdk.Engine;
import com.synap.ocr.sdk.OCREngine;
import com.synap.ocr.sdk.OCREngineStatus;
import com.synap.ocr.sdk.OCRException;
import com.synap.ocr.sdk.OCRResult;
import com.synap.ocr.sdk.ROIBox;

import calrenor.exception.BusinessException;

import java.io.BufferedOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Data;
import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Data
public class OcrSDK {
	
	protected static Log log = LogFactory.getLog(OcrSDK.class);
	
	private String imagePath;
	
	private String boxesType;
	private String fileId;
	private String regExp;
	private String langs;
	private String coord;
	private String maskType;
	private String outputFormat;
	private String maskedImagePath;
	private String finalImagePath;
	private String formCsvPath;
	private String skewMode;
	private String formIdList;
	private String tableOutputPath;
	private String formTypeList;
	
	private int pageIndex;
	
	private ROIBox roiBox;
	private ROIBox[] basicBoxes;
	private ROIBox[] advancedBoxes;
	
	private boolean upload;
	private boolean formRecognition;
	private boolean bCopy;
	private boolean bTextOut;
	private boolean bSkew;
	private boolean bCrop;
	private boolean bRemove;
	private boolean bExtractTable;
	private boolean debugMode;
	private boolean showStatus;
	
	private OcrEntity entity;

	private char execMode;
	private String execText;
	
	
	/**
	 * Defaults: language "all", origin coordinates, upload and form recognition on, text output,
	 * skew and crop on, and copy, remove, table extraction, debug and status off.
	 */
	public OcrSDK(OcrEntity entity) {
		this.setEntity(entity);
		this.setImagePath(entity.getSaveName());
		this.setPageIndex(0);
		this.setBoxesType("");
		this.setFileId("");
		this.setRegExp("");
		this.setLangs("all");
		this.setCoord("origin");
		this.setMaskType("");
		this.setOutputFormat("");
		this.setMaskedImagePath("");
		this.setFinalImagePath("");
		this.setFormCsvPath("");
		this.setSkewMode("");
		this.setFormIdList("");
		this.setTableOutputPath("");
		this.setFormTypeList("");
		this.setUpload(true);
		this.setFormRecognition(true);
		this.setBTextOut(true); //default true
		this.setBSkew(true);    //default true
		this.setBCrop(true);    //default true
		this.setBCopy(false);   //copy (default false)
		this.setBRemove(false); //remove files in server (default false)
		this.setBExtractTable(false);
		this.setDebugMode(false);
		this.setShowStatus(false);
	}
	
	/**
	 * Picks what analyze does, in order of priority: status first, then delete, then recognize or
	 * OCR.
	 */
	private void setExec() {
		if (showStatus) {
			this.setExecMode('S');
			this.setExecText("showStatus");
		} else {
			// Setting either box array switches to doRecognize. Only when both are null can a
			// delete or a plain doOCR run.
			if (basicBoxes==null && advancedBoxes==null) {
				// A delete needs both bRemove and a non-empty fileId; otherwise the call falls
				// through to a normal OCR.
				if (bRemove && OcrUtils.isNotEmpty(fileId)) {
					this.setExecMode('D');
					this.setExecText("deleteTempFiles");
				} else {
					this.setExecMode('E');
					this.setExecText("doOCR");
				}
			} else {
				this.setExecMode('R');
				this.setExecText("doRecognize");
			}
		}
	}

	/**
	 * OCR 분석결과(텍스트파일) 다운로드
	 * @throws Exception
	 */
	public void download(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		BufferedOutputStream outs = null;
		// file id returned by the first page, handed to the engine from the second page on
		String fileId = null;

    	try {

    		log.info("OCR SDK TEXT DOWNLOAD  : " + entity.getDownName());

        	response.setContentType("application/x-msdownload");
        	OcrUtils.setDisposition(entity.getDownName(), request, response);

        	outs = new BufferedOutputStream(response.getOutputStream());

    		for (int idx=0; idx<entity.getAllPages(); idx++) {

    			setPageIndex(idx);
    			// The fid is handed over only once, on the second page; the field keeps that value
    			// for every later page, while the first page runs with the empty fileId set by the
    			// constructor. With bRemove the engine removes its files after each page and a set
    			// fileId would make analyze delete, so every page uploads the file again.
    			if (idx==1 && !bRemove) {
    				log.debug("OCR SDK FILE ID : " + fileId);
    				setFileId(fileId);
    			}

    			try {
    				log.debug("OCR SDK : Total " + entity.getAllPages() + " / Page " + getPageIndex());

					// analyze returns null when the engine reports an error, so getFid then throws
					// and ends up in the catch below.
					OCRResult result = analyze();
					fileId = result.getFid();

					// Each page's text is encoded with the entity's charset and appended to the
					// same response stream.
					outs.write(result.getFullText().getBytes(entity.getCharset()));

    			} catch (Exception ex) {
    				// Once the first page has succeeded, a failure on a later page only ends the
    				// loop, so the pages already written are still sent. A failure on the first
    				// page aborts the whole download.
    				if (idx > 0) {
    					log.error(ex);
    					break;
    				} else {
    					outs = null; // 응답을 닫지 않아 호출자가 오류를 보낼 수 있음
    					throw ex;
    				}
    			}
    		}


    	} catch (OCRException oe) {
    		throw new BusinessException(oe.getMessage(), oe);
    	} catch (BusinessException be) {
    		// An existing BusinessException is wrapped again, not passed on as it is.
    		throw new BusinessException(be);
    	} catch(Exception e) {
    		throw new BusinessException("OCR 분석결과 텍스트파일 다운로드 중 오류가 발생하였습니다.", e);
    	} finally {
		    // A failure while closing is ignored, so it cannot replace the exception already being
		    // thrown.
		    try {
		       if (outs!=null) outs.close();
		    } catch (Exception e) {
		    }
    	}

	}
	
	/**
	 * Checked exceptions other than the two caught below are rethrown without being declared.
	 */
	@SneakyThrows
	public OCRResult analyze() {
		
		// The mode is worked out again on every call, so it always follows the current showStatus,
		// box, bRemove and fileId values.
		setExec();
		
		String message = "Synap OCR Engine -> ";
		// A new engine is opened and closed for each call, so each page of a download uses its own
		// engine.
		try(OCREngine engine = Engine.createOCREngine(
				entity.getApiKey(), entity.getAddress())) {
		    switch (execMode) {
		    case 'D' :
		    	Engine.deleteTemporaryFiles(fileId, engine);
		        break;
		    case 'R' :
		    	return Engine.doRecognize(// basic mode
		    			imagePath,         // image file path
		    			upload,            // do upload : true, not : false
		    			fileId,            // fid : file_id (second time on can be omitted)
		    			pageIndex,         // page_idx : 0, 1, 2, 3 ...
		    			langs,             // langs : all, kor, kor_jpn, eng, etc.
		    			bRemove,           // remove files after release
		    			basicBoxes,      // base boxes : ROIBox (optional) 
		    			
		    			// input property (use advanced boxes)
		    			advancedBoxes, 	   // advanced boxes : ROIBox (optional)
		    			engine
		    	);
		    case 'S' :
		    	OCREngineStatus status = Engine.getStatus(engine);
		    	if (status != null) {
		    		log.debug(status);
		    	}
		        break;
		    default :
		    	return Engine.doOCR(// image 
		    			imagePath,             // image file path
		    			upload,                    // do upload : true, not : false
		    			boxesType,         // box_type
		    			formRecognition,            // form_recognition : true - on, false : off
		    			fileId,                    // fid : file_id (second time on can be omitted)
		    			pageIndex,                 // page_idx : 0, 1, 2, 3 ...
		    			
		    			// image options
		    			bCopy,                     // copy : true, not : false (default false)
		    			bSkew,                     // detect skew of doc : true, not : false (default true)
		    			bCrop,                     // crop of doc : true, not : false (default true)
		    			bTextOut,                  // text out : true, not : false (default true)
		    			regExp,                    // regular expression (opt)
		    			
		    			langs,                     // language hint : all, kor, kor_jpn, eng, etc.
		    			coord,                     // coordinates : origin
		    			maskType,                  // mask type
		    			outputFormat,              // output format (opt)
		    			maskedImagePath,           // masked image path (opt)
		    			
		    			finalImagePath,            // final image path
		    			
		    			formCsvPath,               // extract form field to csv path (.csv)
		    			
		    			// input property
		    			roiBox,                    // input roibox (opt)
		    			bRemove,                   // remove files after release
		    			skewMode,                  // skew detect mode (optional)
		    			formIdList,            
		    			bExtractTable,
		    			tableOutputPath,           // table output path
		    			formTypeList,
		    			engine
		    	);
		    }
		    
		} catch (OCRException e) {
			// Engine and I/O errors are logged and turned into a null result instead of being
			// thrown.
			log.error(message + execText + "Error : " + e.getCode(), e);
			return null;
		} catch (IOException e) {
			log.error(message + execText + "Fail", e);
			return null;
		}
		// Delete and status calls also end here, so they always return null.
		return null;
	}

			
}
