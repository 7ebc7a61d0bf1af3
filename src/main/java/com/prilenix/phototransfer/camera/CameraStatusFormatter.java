/*
 * Builds the user-facing status strings and one log diagnostic for a camera connection. forState
 * resolves a display name from the USB IDs or the driver kind, then formatState picks a phrase per
 * CameraTransferCoordinator.State, handing LISTENING to listening and ERROR to terminalError.
 * diagnosticForLog walks a failure's cause chain for PTP transport or response detail, and
 * shouldShowUsbShootingLockGuidance decides whether usbShootingLockGuidance's hint applies. All
 * methods are static and keep no state.
 */
package com.prilenix.phototransfer.camera;

import java.util.Locale;
import java.util.Objects;

public final class CameraStatusFormatter {
    private CameraStatusFormatter() {
    }

    /**
     * Variant without USB IDs: the name always comes from the kind's fixed fallback, and the
     * event-receive flag is always false, so a listening CANON_MODERN kind gets the read-only
     * phrase here.
     */
    public static String forState(
            CameraTransferCoordinator.State state,
            CameraDriverFactory.Kind kind,
            Throwable failure) {
        return formatState(state, kind, cameraName(kind), false, failure);
    }

    /**
     * Variant with USB IDs: a catalog name wins over the kind fallback, and the event-receive flag
     * comes from the modern Canon profile, which is only found for that vendor's ID.
     */
    public static String forState(
            CameraTransferCoordinator.State state,
            CameraDriverFactory.Kind kind,
            int vendorId,
            int productId,
            Throwable failure) {
        // One model has its own ERROR text, returned only when state, vendor, product, failure
        // type and response code all match; any other combination falls through to the general
        // formatting.
        if (state == CameraTransferCoordinator.State.ERROR
                && vendorId == SonyCameraProfile.VENDOR_ID
                && productId == 0x0EE9
                && failure instanceof PtpException
                && ((PtpException) failure).responseCode() == 0x2005) {
            return "索尼 ZV-E10 II · 型号或接收能力未通过检查，请确认遥控拍摄(PC Remote)模式并导出适配报告";
        }
        String modelName = CameraModelCatalog.displayName(vendorId, productId);
        CanonModernCameraProfile profile = CanonModernCameraProfile.find(vendorId, productId);
        return formatState(
                state,
                kind,
                modelName == null ? cameraName(kind) : modelName,
                profile != null && profile.usesCanonEventReceive(),
                failure);
    }

    /**
     * Both null checks run before the switch, so a null kind fails even for states whose text
     * never uses it; an enum constant without a case reaches the default and throws.
     */
    private static String formatState(
            CameraTransferCoordinator.State state,
            CameraDriverFactory.Kind kind,
            String cameraName,
            boolean canonEventReceive,
            Throwable failure) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(kind, "kind");
        switch (state) {
            case WAITING_PERMISSION:
                return cameraName + " · 等待 USB 授权";
            case CONNECTING:
                return cameraName + " · 正在连接 PTP";
            case BUILDING_BASELINE:
                return cameraName + " · 正在建立照片基线";
            case LISTENING:
                return listening(cameraName, kind, canonEventReceive);
            case DOWNLOADING:
                return cameraName + " · 正在下载新照片";
            case RECONNECTING:
                return cameraName + " · PTP 连接中断，正在重新连接";
            case DISCONNECTED:
                return cameraName + " · 相机已断开";
            case ERROR:
                return terminalError(cameraName, failure);
            default:
                throw new IllegalArgumentException("Unsupported camera state: " + state);
        }
    }

    public static String permissionDenied(int vendorId, int productId) {
        return "USB 授权被拒绝 · " + usbId(vendorId, productId);
    }

    public static String experimentalMtp(int vendorId, int productId) {
        String modelName = CameraModelCatalog.displayName(vendorId, productId);
        // An unknown model gets no prefix at all, so the text starts with the MTP phrase rather
        // than a kind-based name.
        String prefix = modelName == null ? "" : modelName + " · ";
        return prefix + "实验性 MTP 手动读取 · USB " + usbId(vendorId, productId);
    }

    public static String rawOnly() {
        return "仅支持 JPEG，当前相机为 RAW-only";
    }

    public static String usbShootingLockGuidance() {
        return "若机身进入 USB 界面后无法拍摄，这是相机 USB 协议限制，APP 无法绕过";
    }

    /**
     * Examines at most eight throwables, starting with failure itself: depth is compared before it
     * is incremented, so depths 0 through 7 pass. The first transport or response exception found
     * decides the text; a chain with neither, or a null failure, yields an empty string.
     */
    public static String diagnosticForLog(Throwable failure) {
        Throwable current = failure;
        int depth = 0;
        while (current != null && depth++ < 8) {
            if (current instanceof PtpTransportException) {
                PtpTransportException transport = (PtpTransportException) current;
                // The hex field masks the operation to its low 16 bits, so it prints four hex
                // digits, while operationName receives the unmasked value.
                return String.format(
                        Locale.US,
                        "PTP诊断：操作=%s(0x%04X)，阶段=%s",
                        PtpTransportException.operationName(transport.operation()),
                        transport.operation() & 0xFFFF,
                        phaseName(transport.phase()));
            }
            if (current instanceof PtpException) {
                int response = ((PtpException) current).responseCode();
                // A negative response code is reported as a malformed response instead of being
                // formatted.
                if (response >= 0) {
                    return String.format(
                            Locale.US,
                            "PTP诊断：响应码=0x%04X",
                            response & 0xFFFF);
                }
                return "PTP诊断：协议响应格式异常";
            }
            current = current.getCause();
        }
        return "";
    }

    /**
     * Guidance is hidden for SONY and for CANON_MODERN models whose profile uses event receive;
     * every other kind, including SONY_MTP, CANON_EOS and a CANON_MODERN model with no profile,
     * gets true.
     */
    public static boolean shouldShowUsbShootingLockGuidance(
            CameraDriverFactory.Kind kind,
            int vendorId,
            int productId) {
        if (kind == CameraDriverFactory.Kind.SONY) {
            return false;
        }
        if (kind == CameraDriverFactory.Kind.CANON_MODERN) {
            CanonModernCameraProfile profile = CanonModernCameraProfile.find(vendorId, productId);
            if (profile != null && profile.usesCanonEventReceive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only CANON_MODERN reads canonEventReceive; kinds not tested here, such as NIKON, get the
     * generic PTP phrase.
     */
    private static String listening(
            String cameraName,
            CameraDriverFactory.Kind kind,
            boolean canonEventReceive) {
        if (kind == CameraDriverFactory.Kind.CANON_EOS) {
            return cameraName + " · EOS 实体快门兼容 · 自动检测新照片";
        }
        if (kind == CameraDriverFactory.Kind.CANON_MODERN) {
            if (canonEventReceive) {
                return cameraName + " · EOS 实体快门模式已连接 · 自动检测新照片";
            }
            return cameraName + " · PTP 只读已连接 · 自动检测新照片";
        }
        if (kind == CameraDriverFactory.Kind.SONY) {
            return cameraName + " · PC Remote 已连接 · 自动接收新照片";
        }
        if (kind == CameraDriverFactory.Kind.SONY_MTP) {
            return cameraName + " · MTP 只读已连接 · 如需拍摄请切换 PC Remote";
        }
        if (kind == CameraDriverFactory.Kind.FUJIFILM_TETHER) {
            return cameraName + " · USB Tether PTP 已连接 · 自动接收新照片";
        }
        return cameraName + " · PTP 已连接 · 自动检测新照片";
    }

    /**
     * A non-negative PTP response code is shown in hex; negative codes and non-PTP failures,
     * including null, get the generic failure text.
     */
    private static String terminalError(String cameraName, Throwable failure) {
        if (failure instanceof PtpException) {
            int response = ((PtpException) failure).responseCode();
            if (response >= 0) {
                return String.format(
                        Locale.US,
                        "%s · PTP 连接失败（响应码 0x%04X）",
                        cameraName,
                        response);
            }
        }
        return cameraName + " · 相机连接失败";
    }

    /**
     * Fixed fallback names per kind; any kind not listed gets the experimental MTP name.
     */
    private static String cameraName(CameraDriverFactory.Kind kind) {
        if (kind == CameraDriverFactory.Kind.NIKON) {
            return "尼康 D610";
        }
        if (kind == CameraDriverFactory.Kind.CANON_EOS) {
            return "佳能 5D Mark II";
        }
        if (kind == CameraDriverFactory.Kind.CANON_MODERN) {
            return "佳能 EOS 相机";
        }
        if (kind == CameraDriverFactory.Kind.SONY) {
            return "索尼相机";
        }
        if (kind == CameraDriverFactory.Kind.SONY_MTP) {
            return "索尼相机";
        }
        if (kind == CameraDriverFactory.Kind.FUJIFILM_TETHER) {
            return "富士 X-T5";
        }
        return "实验性 MTP 相机";
    }

    /**
     * Every Phase value handled has a case; a value without one throws here, so diagnosticForLog
     * would throw instead of returning text.
     */
    private static String phaseName(PtpTransportException.Phase phase) {
        switch (phase) {
            case WRITE_COMMAND:
                return "发送命令";
            case READ_INITIAL_RESPONSE:
                return "读取首响应";
            case READ_DATA:
                return "读取数据";
            case READ_FINAL_RESPONSE:
                return "读取最终响应";
            default:
                throw new IllegalArgumentException("Unsupported PTP phase: " + phase);
        }
    }

    /**
     * Both IDs are masked to 16 bits and zero-padded, e.g. vendor 0x04A9 and product 0x3281 give
     * "04A9:3281", and -1 gives "FFFF".
     */
    private static String usbId(int vendorId, int productId) {
        return String.format(Locale.US, "%04X:%04X", vendorId & 0xFFFF, productId & 0xFFFF);
    }
}
