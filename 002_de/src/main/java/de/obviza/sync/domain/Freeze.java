/*
 * Holds a freeze period, given by a start and end date, for one subject, and is exchanged through
 * the sync layer. Gson serializes the fields annotated with @SerializedName under those names.
 * getSize asks JsonSerializer to compute the size each time and does not read the size field that
 * setSize stores.
 */
package de.obviza.sync.domain;

import com.google.gson.annotations.SerializedName;

import de.obviza.sync.serialization.JsonSerializer;
import de.obviza.sync.serialization.Skip;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;

@SuppressWarnings("serial")
public class Freeze extends DomainBase implements Content {

	@SerializedName("startFreeze")
    private Date startFreeze;
	@SerializedName("endFreeze")
    private Date endFreeze;
	@Skip
	private Date savedOn;
	@SerializedName("subjectId")
    private String subjectId;
    @Skip
    private int size;
    @SerializedName("modifiedOn")
    private Date modifiedOn;
   
    public Date getModifiedOn() {
		return modifiedOn;
	}

	public void setModifiedOn(Date modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	@Override
    public int getSize() {
        // The size is computed from the whole object on each call, so setSize has no effect on the
        // result.
        return JsonSerializer.size(this);
    }
	
    public Date getStartFreeze() {
		return startFreeze;
	}

	public void setStartFreeze(Date startFreeze) {
		this.startFreeze = startFreeze;
	}

	public Date getEndFreeze() {
		return endFreeze;
	}

	public void setEndFreeze(Date endFreeze) {
		this.endFreeze = endFreeze;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

    public void setSize(int size) {
        this.size = size;
    }

	public Date getSavedOn() {
		return savedOn;
	}

	public void setSavedOn(Date savedOn) {
		this.savedOn = savedOn;
	}
    
    @Override
    public String toString(){
    	return ToStringBuilder.reflectionToString(this);
    }

}
