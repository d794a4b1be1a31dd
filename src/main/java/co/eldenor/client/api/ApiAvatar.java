/*
 * Avatar image model: a content stream, a content type, a file name and the owning user. Jackson
 * serializes the content type and file name under snake_case keys, and it leaves the stream out.
 * It joins entity collection and reference copying through its user link.
 */
package co.eldenor.client.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.springframework.core.io.InputStreamSource;
import org.springframework.util.MultiValueMap;

public class ApiAvatar extends ApiEntityLink<ApiAvatar> implements Transferrable {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant's toString returns a file name, for example SMALL gives "small.jpg". String
     * concatenation therefore yields that file name, while name() still returns "SMALL".
     */
    public static enum Classifier {

        SMALL {

            public String toString() {
                return "small.jpg";
            }

        },
        LARGE {

            public String toString() {
                return "large.jpg";
            }

        }
    }

    /**
     * Left out of JSON, so the image bytes travel separately from the serialized metadata.
     */
    @JsonIgnore
    private InputStreamSource content;

    @JsonProperty("content_type")
    private String contentType;

    @JsonProperty("file_name")
    private String fileName;

    private ApiEntityLink<ApiUser> user;

    public InputStreamSource getContent() {
        return content;
    }

    public void setContent(InputStreamSource content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ApiEntityLink<ApiUser> getUser() {
        return user;
    }

    public void setUser(ApiEntityLink<ApiUser> user) {
        this.user = user;
    }

    @Override
    public void collectEntities(List<ApiEntity> target) {
        super.collectEntities(target);
        collectEntity(target, user);
    }

    /**
     * Resolves the user link only when transferReferences is true, passing false to the nested
     * call, in the same way as the other link-holding models.
     */
    @Override
    public void copyFromRef(MultiValueMap<String, ApiEntity> context, boolean transferReferences) {
        super.copyFromRef(context, transferReferences);
        if (transferReferences) {
            if (user != null) {
                user.copyFromRef(context, false);
            }
        }
    }

}
