/*
 * Builds the multi-line setup text shown for a connected USB camera, whose first line is the model
 * name and whose other lines are one instruction each. The name comes from CameraModelCatalog, or
 * a fallback built from the hex IDs when the catalog returns null. The text is then chosen by the
 * first matching rule: exact vendor and product pairs, then a vendor-wide rule for vendor 0x04CB,
 * then the driver kind. Because each rule returns at once, the order of the checks decides which
 * text a camera gets.
 */
package com.prilenix.phototransfer;

import com.prilenix.phototransfer.camera.CameraDriverFactory;
import com.prilenix.phototransfer.camera.CameraModelCatalog;

import java.util.Locale;

final class CameraFieldGuide {
    private CameraFieldGuide() {
    }

    static String forCamera(int vendorId, int productId, CameraDriverFactory.Kind kind) {
        // Masking with 0xFFFF keeps only the low 16 bits, so negative or oversized IDs still print
        // as four hex digits, and Locale.US keeps the digits ASCII whatever the device locale; for
        // example vendor 0x04CB and product 0x02FC give "04CB:02FC".
        final String ids = String.format(Locale.US, "%04X:%04X", vendorId & 0xFFFF,
                productId & 0xFFFF);
        // A null name means the catalog has no entry for this pair, and only then are the
        // formatted IDs shown to the user.
        String name = CameraModelCatalog.displayName(vendorId, productId);
        if (name == null) {
            name = "未知相机 " + ids;
        }
        // Model-specific guidance keyed by USB vendor and product ID
        if (vendorId == UsbCameraDiagnostics.VENDOR_SONY
                && (productId == 0x0EE7
                || productId == 0x0EE9)) {
            // Product 0x0EE7 gets read-only MTP guidance; 0x0EE9 falls through to the PC Remote
            // setup below.
            if (productId == 0x0EE7) {
                return name
                        + "\n当前为影像传输(MTP)，仅用于读取存储卡已有照片"
                        + "\n拍摄后自动接收：MENU → 设置 → USB → USB连接模式"
                        + "\n选择遥控拍摄(电脑遥控 / PC Remote)，重新连接 USB"
                        + "\n本机型适配待真机验收，不代表已经验证实体快门";
            }
            return name
                    + "\nMENU → 设置 → USB → USB连接模式：遥控拍摄(电脑遥控 / PC Remote)"
                    + "\n遥控拍摄设置：照片同时保存至目的地和相机；保存影像尺寸选择原始"
                    + "\n使用可写存储卡，先用 JPEG 或 RAW+JPEG（传输 JPEG）测试"
                    + "\n关闭其他遥控连接，允许 USB 授权；需传电脑时开启自动上传"
                    + "\n仅接收实体快门拍摄的新照片，不发送快门、锁拍、删除或格式化指令"
                    + "\n能力检查不通过时停止连接；请核对 USB 模式并导出现场适配报告"
                    + "\n已通过 PC Remote 自动收图实机验证；连拍排队、重连和电脑上传可分别验收";
        }
        // The product-specific checks for this vendor must stay above the vendor-wide check below,
        // or that fallback would hide them.
        if (vendorId == 0x04CB
                && productId == 0x0306) {
            return name
                    + "\n连接模式：USB 读卡器"
                    + "\nUSB 电源/通信：电源关闭/通信开启"
                    + "\n仅支持读取存储卡已有照片；USB 连接时不可拍摄"
                    + "\n建议关闭自动检测，需要时手动点击读取最新";
        }
        if (vendorId == 0x04CB
                && productId == 0x02FC) {
            return name
                    + "\n连接模式：USB TETHER SHOOTING AUTO"
                    + "\nUSB 电源/通信：电源关闭/通信开启"
                    + "\n文件格式：JPEG 或 RAW+JPEG；存储卡可写"
                    + "\n验收：连接后实体快门可用，单拍和连拍依次进入队列";
        }
        // This is the vendor-wide fallback for any other product of this vendor: a product such as
        // 0x0300 matches neither rule above and lands here. It only offers the two USB modes and a
        // read-only probe.
        if (vendorId == 0x04CB) {
            return name
                    + "\n优先选择 USB TETHER SHOOTING AUTO"
                    + "\n如果机身没有该选项，请选择 USB CARD READER"
                    + "\nUSB 电源/通信：电源关闭/通信开启；存储卡可写"
                    + "\n未登记型号仅执行安全读取探测，不发送厂商遥控指令";
        }
        // The switch is reached only when no vendor or product rule above matched. Switching on a
        // null enum throws NullPointerException, so kind must be non-null.
        switch (kind) {
            case NIKON:
                return name
                        + "\nUSB：相机默认 PTP/MTP；存储卡可写"
                        + "\n文件格式：JPEG 或 RAW+JPEG"
                        + "\n验收：连接后实体快门可用，单拍和连拍依次进入队列";
            case CANON_EOS:
                return name
                        + "\n通信设置：PC 连接；关闭 Wi-Fi/手机遥控"
                        + "\n文件格式：JPEG 或 RAW+JPEG；存储卡可写"
                        + "\n验收：连接后实体快门可用，EOS 事件接收新照片";
            case CANON_MODERN:
                return name
                        + "\nUSB 连接应用：照片导入/遥控；关闭 Wi-Fi/手机遥控"
                        + "\n文件格式：JPEG 或 RAW+JPEG；存储卡可写"
                        + "\n验收：连接后实体快门可用，单拍和连拍依次进入队列";
            case SONY:
                return name
                        + "\nUSB Connection：PC Remote"
                        + "\nStill Img. Save Dest.：PC+Camera"
                        + "\n使用智能手机控制：关；文件格式：JPEG 或 RAW+JPEG"
                        + "\n验收：连接后实体快门可用，单拍和连拍依次进入队列";
            // The MTP kind tells the user to turn PC Remote off, the opposite of the SONY case
            // above.
            case SONY_MTP:
                return name
                        + "\nUSB Connection：MTP；关闭 PC Remote/电脑遥控"
                        + "\n文件格式：JPEG 或 RAW+JPEG；存储卡可写"
                        + "\n提示：部分索尼机型在 MTP 下由机身固件锁定实体快门";
            // Every kind not listed above gets generic PTP/MTP advice that promises only
            // diagnostic collection.
            default:
                return name
                        + "\n该 USB 身份尚未建立专用适配"
                        + "\n先选择 PTP/MTP、关闭手机遥控和电脑遥控并保留存储卡"
                        + "\n只采集诊断报告，不尝试厂商遥控或锁拍指令";
        }
    }
}
