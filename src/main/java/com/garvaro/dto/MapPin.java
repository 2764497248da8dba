/*
 * Map marker data for a channel, post, user or cluster, told apart by comparing the type string
 * with the four TYPE_ constants. A pin can gather other pins through addPin, which also raises
 * weight so it counts the pins it stands for. equals looks only at the id field that belongs to
 * the shared type, so two pins with different coordinates or photos still match when that id
 * agrees.
 */
package com.garvaro.dto;

import java.util.ArrayList;
import java.util.List;

public class MapPin extends AbstractEntity{

	private String photo;
	private Integer post_id;
	private Integer user_id;
	private Integer channel_id;
    private String type;
	private Double longitude;
	private Double latitude;
	private Integer cat_id;
	private Integer sex;
    private Integer cluster_id;
    private String topic;
	/**
	 * Starts at 1 to count this pin itself; after two addPin calls weight is 3 while pins holds 2
	 * entries.
	 */
	private Integer weight = 1;
	/**
	 * Starts empty, so addPin has a list to add to unless setPins is later given null.
	 */
	private List<MapPin> pins = new ArrayList<MapPin>();
	public static final String TYPE_CHANNEL = "channel";
	public static final String TYPE_POST = "post";
	public static final String TYPE_USER = "user";
    public static final String TYPE_CLUSTER = "cluster";
	
	
	public Integer getWeight() {
		return weight;
	}
	public void setWeight(Integer weight) {
		this.weight = weight;
	}
	public List<MapPin> getPins() {
		return pins;
	}
	/**
	 * Replaces the list without touching weight, so after this call weight no longer follows the
	 * list size.
	 */
	public void setPins(List<MapPin> pins) {
		this.pins = pins;
	}
	/**
	 * Adds exactly one whatever the added pin's own weight is, so adding a pin of weight 3 still
	 * raises this weight by 1.
	 */
	public void addPin(MapPin pin){
		this.weight += 1;
		this.pins.add(pin);
	}
	
	
	public Integer getSex() {
		return sex;
	}
	public void setSex(Integer sex) {
		this.sex = sex;
	}
	/**
	 * Static, so it hides rather than overrides the AbstractEntity version and applies only when
	 * called through MapPin.
	 */
	public static String getJsonFieldName() {
		return "map";
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Integer getPost_id() {
		return post_id;
	}
	public void setPost_id(Integer post_id) {
		this.post_id = post_id;
	}
	public Integer getUser_id() {
		return user_id;
	}
	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}
	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	public Integer getCat_id() {
		return cat_id;
	}
	public void setCat_id(Integer cat_id) {
		this.cat_id = cat_id;
	}

    /**
     * Example: two post pins with post_id 7 are equal even when their user_id differ; a pin whose
     * type is null or none of the four constants equals nothing, not even itself, and a null id on
     * either side also gives false.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null && object instanceof MapPin) {

            String type = this.getType();
            String otherType = ((MapPin) object).getType();
            if (otherType != null && otherType.equals(type)) {
                // type cannot be null here, because otherType.equals(type) has just returned true.
                if (type.equals(TYPE_CHANNEL)) {
                    Integer id = this.getChannel_id();
                    Integer otherId = ((MapPin) object).getChannel_id();
                    if (id != null && otherId != null && otherId.equals(id)) {
                        result = true;
                        return result;
                    }
                }

                if (type.equals(TYPE_POST)) {
                    Integer id = this.getPost_id();
                    Integer otherId = ((MapPin) object).getPost_id();
                    if (id != null && otherId != null && otherId.equals(id)) {
                        result = true;
                        return result;
                    }
                }
                if (type.equals(TYPE_USER)) {
                    Integer id = this.getUser_id();
                    Integer otherId = ((MapPin) object).getUser_id();
                    if (id != null && otherId != null && otherId.equals(id)) {
                        result = true;
                        return result;
                    }
                }
                if (type.equals(TYPE_CLUSTER)) {
                    Integer id = this.getCluster_id();
                    Integer otherId = ((MapPin) object).getCluster_id();
                    if (id != null && otherId != null && otherId.equals(id)) {
                        result = true;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    public Integer getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(Integer channel_id) {
        this.channel_id = channel_id;
    }

    public Integer getCluster_id() {
        return cluster_id;
    }

    public void setCluster_id(int cluster_id) {
        this.cluster_id = cluster_id;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
