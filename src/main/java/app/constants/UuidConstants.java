/*
 * Groups three fixed UUIDs, each parsed from a literal string once when the class loads.
 */
package app.constants;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public final class UuidConstants {
    public  static final UUID serviceUuid = UUID.fromString("1ae4487b-c719-4c96-820c-3e5523acd340");
    public  static final UUID writeCharacteristicUuid = UUID.fromString("a121aa62-d286-4031-9574-3f9355d4130a");
    public  static final UUID readCharacteristicUuid = UUID.fromString("3b6acfbc-20c0-4c0c-b1a5-54739781369f");

    /**
     * The class has no instance fields, so this shared instance carries no state.
     */
    @NotNull
    public static final UuidConstants instance = new UuidConstants();
}
