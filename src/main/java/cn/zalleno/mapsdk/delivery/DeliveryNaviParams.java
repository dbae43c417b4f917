package cn.zalleno.mapsdk.delivery;

import app.delivery.ui.DeliveryOrderInfo;

import app.localization.LanguageCodes;

import java.util.Objects;

import java.io.Serializable;

/**
 * Immutable parameters for a delivery navigation task.
 */
public final class DeliveryNaviParams implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a builder for driving-navigation parameters.
     *
     * <p>The builder starts with the navigation language set to Chinese (Mainland China, zh-CN),
     * no voice language override, and "目的地" (Destination) as the destination name.
     *
     * @return A new builder with default settings.
     */

    public static DeliveryOrderInfo builder() {
        // DeliveryOrderInfo fields carry navigation settings here: orderId is the language,
        // receiverName the voice-language override (null means use the language), and remark the
        // destination name.
        DeliveryOrderInfo params = new DeliveryOrderInfo();
        // Set default values for various navigation parameters.
        params.orderId = "zh-CN";
        params.receiverName = null;
        params.remark = "目的地"; // Default destination name.
        return params;
    }

    public final DeliveryPoint destination;
    public final String destinationName;
    public final DeliveryVehicleType vehicleType;
    public final String language;
    public final String voiceLanguage;
    public final boolean voiceEnabled;
    public final boolean recordJourney;
    public final String taskId;
    public final long revision;

    /**
     * Field mapping: receiverAddress becomes the task ID, createdTime the revision, point the
     * destination, and urgent decides journey recording. Voice always starts enabled. Any failed
     * check throws before the object exists.
     */
    private DeliveryNaviParams(DeliveryOrderInfo info) {
        this.language = LanguageCodes.normalize(info.orderId);
        // If receiverName is null, it falls back to orderId.
        String voiceLang = info.receiverName == null ? info.orderId : info.receiverName;
        this.voiceLanguage = LanguageCodes.normalize(voiceLang);

        this.taskId = requireTaskId(info.receiverAddress);
        this.revision = requireRevision(info.createdTime);
        // Unmodifiable field assignments.
        this.destination = requireDestination(info.point);
        this.vehicleType = requireVehicle(info.vehicleType);
        this.destinationName = requireDestinationName(info.remark);
        this.voiceEnabled = true;
        this.recordJourney = info.urgent;
    }

    /**
     * The only public constructor. The int argument is ignored.
     */
    public DeliveryNaviParams(DeliveryOrderInfo info, int unused) {
        this(info);
    }

    private static String requireTaskId(String value) {
        String requiredValue = Objects.requireNonNull(value, "taskId");
        // Rejects blank IDs and IDs longer than 160 chars. Surrounding whitespace is kept, so " a"
        // and "a" are different task IDs.
        if (requiredValue.trim().isEmpty() || requiredValue.length() > 160) {
            throw new IllegalArgumentException("Invalid task ID or revision");
        }
        return requiredValue;
    }

    private static long requireRevision(long revision) {
        // Zero is a valid revision. Only negative values fail.
        if (revision < 0L) {
            throw new IllegalArgumentException("Invalid task ID or revision");
        }
        return revision;
    }

    private static DeliveryVehicleType requireVehicle(DeliveryVehicleType type) {
        return Objects.requireNonNull(type, "vehicleType");
    }

    private static String requireDestinationName(String value) {
        // Same limits as the task ID, but null is reported as IllegalArgumentException rather than
        // NullPointerException.
        if (value == null || value.trim().isEmpty() || value.length() > 160) {
            throw new IllegalArgumentException("Invalid destination name");
        }
        return value;
    }

    private static DeliveryPoint requireDestination(DeliveryPoint point) {
        return Objects.requireNonNull(point, "destination");
    }

    /**
     * Determines the effective language to be used for voice guidance.
     * If a specific {@code voiceLanguage} is set, it is used. Otherwise, it defaults to the
     * general navigation language.
     *
     * @return The language code string for voice guidance.
     */
    public String getEffectiveVoiceLanguage() {
        // The fallback to language already happened in the constructor. This only normalizes the
        // stored value again.
        return LanguageCodes.normalize(voiceLanguage);
    }

    /**
     * Checks if this {@code DeliveryNaviParams} instance represents the same task as another.
     * Task ID, revision, vehicle type and destination coordinates are compared. It does not compare
     * language, voice language, or destination name.
     *
     * @param other The other {@code DeliveryNaviParams} object to compare against.
     * @return {@code true} if both parameter objects represent the same task, {@code false} otherwise.
     */
    public boolean sameTask(DeliveryNaviParams other) {
        // Conditions for being considered the same task:
        return other != null &&
                this.taskId.equals(other.taskId) && // 1. Same task ID.
                this.revision == other.revision && // 2. Same revision number.
                this.vehicleType == other.vehicleType &&
                this.destination.latitude == other.destination.latitude &&
                this.destination.longitude == other.destination.longitude;
    }

}
