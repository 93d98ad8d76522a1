package pe.com.zalmerix.certisat.domain;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

/**
 * The OAuth token response. Only one token row is kept, under the fixed id ID; the time it was
 * received is kept with it, so that its expiry can be told.
 */
@Entity
public class Token {

    /**
     * Every token is stored under this id, so each insert with REPLACE overwrites the previous
     * token.
     */
    public static final Integer ID = 1;
    /**
     * It has no expiresIn, so hasExpired() is always false for it.
     */
    public static final Token DEFAULT = new Token();

    @PrimaryKey
    @NonNull
    private Integer id = ID;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_in")
    private Long expiresIn;
    /**
     * Set when the object is built, which for a parsed response is when it arrived; Room sets the
     * stored value on load.
     */
    private Long receivedAt = System.currentTimeMillis();

    @NonNull
    public Integer getId() {
        return id;
    }

    public void setId(@NonNull Integer id) {
        this.id = id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public Long getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(Long receivedAt) {
        this.receivedAt = receivedAt;
    }

    /**
     * True once expires_in seconds have passed since the token was received; a token without
     * expires_in does not expire.
     */
    public boolean hasExpired() {
        // expires_in is in seconds: received at 1000000 ms with expires_in 3600, it expires at
        // 1000000 + 3600000 = 4600000 ms.
        return expiresIn != null && System.currentTimeMillis() >= receivedAt + expiresIn * 1000;
    }
}
