package com.renbevia.zipservice;

import java.util.Date;

/**
 * One file found in a ZIP, as ZipHelper lists it in its JSON result.
 * data holds the base64 content and is only set for valid files.
 */
public class FileDTO {

	private String fileName;
	private Date creationTime;
	private String extension;
	private boolean valid;
	private String data;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
