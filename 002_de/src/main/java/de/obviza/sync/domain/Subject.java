/*
 * Holds a subject for sync: its name, owner, languages, active and cascade-delete flags, media map
 * and in-app id. Gson serializes these fields under their @SerializedName names. imageUrl, savedOn
 * and size are marked @Skip instead. getSize asks JsonSerializer for the size each time, and
 * toString lists every field through reflection.
 */
package de.obviza.sync.domain;

import com.google.gson.annotations.SerializedName;

import de.obviza.sync.serialization.JsonSerializer;
import de.obviza.sync.serialization.Skip;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * 
 * Persisted object representing a subject.
 */
@SuppressWarnings("serial")
public class Subject extends DomainBase implements Content {
	@SerializedName("cascadeDelete")
    private Boolean cascadeDelete;
	@SerializedName("ownerId")
    private String ownerId;
	@SerializedName("name")
    private String name;
	@SerializedName("modifiedOn")
    private Date modifiedOn;
	@SerializedName("active")
    private Boolean active;
	@SerializedName("primaryLang")
    private String primaryLang;
	@SerializedName("secondaryLang")
    private String secondaryLang;
	@SerializedName("subjectMedia")
    private Map<String, String> subjectMedia;
	@SerializedName("inAppId")
    private String inAppId;
	@Skip
    private String imageUrl;
	@Skip
    private Date savedOn;
	@Skip
    private int size;
    
    public Subject(){
        
    }
    
    public Subject(String name){
        this.name = name;
    }
    
    /**
     * Leaves modifiedOn, active, cascadeDelete and subjectMedia null.
     */
    public Subject(String name, String ownerId, String primaryLang, String secondaryLang, String inAppId){
        this.name = name;
        this.inAppId = inAppId;
        this.ownerId = ownerId;
        this.primaryLang = primaryLang;
        this.secondaryLang = secondaryLang;
        
    }
    public Boolean getCascadeDelete() {
		return cascadeDelete;
	}

	public void setCascadeDelete(Boolean cascadeDelete) {
		this.cascadeDelete = cascadeDelete;
	}



	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getInAppId() {
		return inAppId;
	}

	public void setInAppId(String inAppId) {
		this.inAppId = inAppId;
	}

	
	public Map<String, String> getSubjectMedia() {
		return subjectMedia;
	}

	public void setSubjectMedia(Map<String, String> subjectMedia) {
		this.subjectMedia = subjectMedia;
	}
	
	@Override
    public int getSize() {
        // Computed from the whole object on each call, so the value stored by setSize is never
        // returned.
        return JsonSerializer.size(this);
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
    
    public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getModifiedOn() {
		return modifiedOn;
	}

	public void setModifiedOn(Date modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getPrimaryLang() {
		return primaryLang;
	}

	public void setPrimaryLang(String primaryLang) {
		this.primaryLang = primaryLang;
	}

	public String getSecondaryLang() {
		return secondaryLang;
	}

	public void setSecondaryLang(String secondaryLang) {
		this.secondaryLang = secondaryLang;
	}

    @Override
    public String toString(){
        return ToStringBuilder.reflectionToString(this);
    }

}
