package util;

/**
 * UI string tables. Each table holds one text per language and is read
 * as {@code Lang.NAME[Lang.lang]}, where {@link #lang} is 0 for English
 * and 1 for Chinese.
 */
public class Lang {

	public static int lang = 0;

	public static void setLang(int l) {
		if (l == 0 || l == 1) {
			lang = l;
		} else {
			lang = 0;
		}
	}

	public static final String[] ADD = {"Add", "添加"};
	public static final String[] ADDVPATH = {"Add Path", "添加通道"};
	public static final String[] ALERT = {"Alert", "提示"};
	public static final String[] ALERTADDVCOMFAILED = {"Failed to add the virtual path!", "添加虚拟通道失败！"};
	public static final String[] ALERTCONFIRM = {"Confirm", "确认"};
	public static final String[] ALERTCONNFAILED = {"Connection failed", "连接失败"};
	public static final String[] ALERTDOAGAIN = {"Please try again.", "请重试。"};
	public static final String[] ALERTDOCONFIG = {"Are you sure you want to apply these settings to the device?", "确定要将这些设置写入设备吗？"};
	public static final String[] ALERTEXPORTFAIL = {"Export failed!", "导出失败！"};
	public static final String[] ALERTEXPORTOK = {"Export succeeded.", "导出成功。"};
	public static final String[] ALERTIMPORTCONFIRM = {"Import the configuration from %s into the device?", "确定要将%s中的配置导入设备吗？"};
	public static final String[] ALERTIMPORTFINISHED = {"Import finished.", "导入完成。"};
	public static final String[] ALERTINPUTSOCKNAME = {"Please enter a socket name.", "请输入Socket名称。"};
	public static final String[] ALERTINPUTSOCKNAMEILEGEL = {"The socket name is already used on a target device, please choose another one.", "该Socket名称在目标设备上已被使用，请更换名称。"};
	public static final String[] ALERTONLYONED2D = {"A device can have only one D2D master path.", "一个设备只能有一个D2D主通道。"};
	public static final String[] ALERTREMOVEVPATH = {"Are you sure you want to remove the path %s?", "确定要删除通道%s吗？"};
	public static final String[] ALERTSAMESOCKNAMEMODIFY = {"A path named %s already exists. Do you want to modify it?", "已存在名为%s的通道，是否修改？"};
	public static final String[] ALERTSETFAILED = {"Setting failed!", "设置失败！"};
	public static final String[] ATCMDHELPER = {"AT Command Helper", "AT指令助手"};
	public static final String[] BAUDRATE = {"Baudrate", "波特率"};
	public static final String[] BURSTTIME = {"Burst Time", "打包时间"};
	public static final String[] CANCEL = {"Cancel", "取消"};
	public static final String[] CHECKCONFIRM = {"Are you sure you want to write these settings to the device?", "确定要将这些设置写入设备吗？"};
	public static final String[] CHECKFSETCLEAR = {"Are you sure you want to clear the user default settings?", "确定要清除用户默认设置吗？"};
	public static final String[] CHECKRELOAD = {"Are you sure you want to restore the factory settings?", "确定要恢复出厂设置吗？"};
	public static final String[] CHECKRESTART = {"Are you sure you want to restart the device?", "确定要重启设备吗？"};
	public static final String[] CHECKSAVEASDEFAULT = {"Are you sure you want to save the current settings as the user default?", "确定要将当前设置保存为用户默认设置吗？"};
	public static final String[] CLEAR = {"Clear", "清除"};
	public static final String[] CLEARDATA = {"Clear Data", "清除数据"};
	public static final String[] CLEARDEFAULT = {"Clear User Default", "清除用户默认设置"};
	public static final String[] CLEARDEFAULTOK = {"User default settings cleared.", "用户默认设置已清除。"};
	public static final String[] CLOSE = {"Close", "关闭"};
	public static final String[] CLOSECOM = {"Close COM", "关闭串口"};
	public static final String[] COM = {"COM", "串口号"};
	public static final String[] CONFIRM = {"Confirm", "确定"};
	public static final String[] CONFIRMSET = {"Apply Settings", "设置参数"};
	public static final String[] CONNECTED = {"Connected", "已连接"};
	public static final String[] CONNECTMODE = {"Connect Mode", "连接方式"};
	public static final String[] D2DNAME = {"D2D Name", "D2D名称"};
	public static final String[] DATABITS = {"Data Bits", "数据位"};
	public static final String[] DATATAG = {"Data Tag", "数据标识"};
	public static final String[] DATATAGEN = {"Data Tag En", "数据标识使能"};
	public static final String[] DEVICESETTING = {"Device Settings", "设备设置"};
	public static final String[] DISCONNECT = {"Disconnected", "未连接"};
	public static final String[] EXPORT = {"Export", "导出"};
	public static final String[] FLOWCTRL = {"Flow Control", "流控"};
	public static final String[] FRESH = {"Refresh COM", "刷新串口"};
	public static final String[] HEARTBEATSERIAL = {"Heartbeat Code", "心跳包内容"};
	public static final String[] HEARTBEATTIME = {"Heartbeat Time", "心跳时间"};
	public static final String[] HIDEATHELPER = {"Hide AT Helper", "隐藏AT助手"};
	public static final String[] IMPORT = {"Import", "导入"};
	public static final String[] INFOMATION = {"Information", "信息"};
	public static final String[] IOTEN = {"IOT Enable", "IOT使能"};
	public static final String[] IOTTIME = {"IOT Time", "IOT时间"};
	public static final String[] LATITUDE = {"Latitude", "纬度"};
	public static final String[] LOCALPORT = {"Local Port", "本地端口"};
	public static final String[] LONGITUDE = {"Longitude", "经度"};
	public static final String[] MODULESN = {"Module SN", "模块序列号"};
	public static final String[] OPENCOM = {"Open COM", "打开串口"};
	public static final String[] OPENCOMFAILED = {"Failed to open the serial port!", "打开串口失败！"};
	public static final String[] PARITY = {"Parity", "校验位"};
	public static final String[] PCPARA = {"PC Serial Port", "PC串口参数"};
	public static final String[] PROTO = {"Protocol", "协议"};
	public static final String[] READDEVPARA = {"Read Device Parameters", "读取设备参数"};
	public static final String[] REFRESH = {"Refresh", "刷新"};
	public static final String[] REGISTCODE = {"Register Code", "注册包内容"};
	public static final String[] REGISTCODEEDIT = {"Edit Register Code", "编辑注册包"};
	public static final String[] REGISTMODE = {"Register Mode", "注册包方式"};
	public static final String[] RELOAD = {"Restore Factory Settings", "恢复出厂设置"};
	public static final String[] RESTART = {"Restart", "重启"};
	public static final String[] ROUT = {"Route", "路由"};
	public static final String[] RSSI = {"RSSI", "信号强度"};
	public static final String[] SAVEASDEFAULT = {"Save as User Default", "保存为用户默认设置"};
	public static final String[] SAVEASDEFAULTOK = {"Current settings saved as the user default.", "当前设置已保存为用户默认设置。"};
	public static final String[] SELECT = {"Select", "选择"};
	public static final String[] SELECTDEV = {"Select Device", "选择设备"};
	public static final String[] SEND = {"Send", "发送"};
	public static final String[] SERAILGPRSTOOL = {"Serial GPRS Tool", "串口GPRS配置工具"};
	public static final String[] SERIALPORT = {"Serial Port", "串口"};
	public static final String[] SERVADDR = {"Server Address", "服务器地址"};
	public static final String[] SERVPORT = {"Server Port", "服务器端口"};
	public static final String[] SHOWATHELPER = {"Show AT Helper", "显示AT助手"};
	public static final String[] SIMPARA = {"SIM Status", "SIM卡状态"};
	public static final String[] SLEEPEN = {"Sleep Enable", "休眠使能"};
	public static final String[] SLEEPTIME = {"Sleep Time", "休眠时间"};
	public static final String[] SOCK = {"Socket", "Socket"};
	public static final String[] SOCKFULL = {"All sockets of the device are in use.", "设备的Socket已全部占用。"};
	public static final String[] SOCKID = {"Socket ID", "Socket编号"};
	public static final String[] SOCKNAME = {"Socket Name", "Socket名称"};
	public static final String[] STATE = {"State", "状态"};
	public static final String[] STOPBITS = {"Stop Bits", "停止位"};
	public static final String[] SYSTEM = {"System", "系统"};
	public static final String[] UART = {"UART", "串口"};
	public static final String[] UARTNO = {"UART No.", "串口号"};
	public static final String[] UARTPROTO = {"UART Protocol", "串口协议"};
	public static final String[] UPGRADE = {"Upgrade", "升级"};
	public static final String[] UPGRADEOK = {"Upgrade started. The module restarts when it is done; read the parameters again then.", "升级已开始，模块完成后会重启，届时请重新读取参数。"};
	public static final String[] VCOM = {"Virtual COM", "虚拟串口"};
	public static final String[] VCOMNAME = {"VCOM Name", "虚拟串口名称"};
	public static final String[] VPATH = {"Virtual Path", "虚拟通道"};
	public static final String[] VPATHEDIT = {"Edit Virtual Path", "编辑虚拟通道"};
	public static final String[] VPATHLIST = {"Virtual Path List", "虚拟通道列表"};
	public static final String[] VPD2D = {"D2D", "设备直连"};
	public static final String[] VPSLAVE = {"Slave", "从设备"};
	public static final String[] VTHNAME = {"Through Name", "透传名称"};
	public static final String[] VTHROUGH = {"Virtual Through", "虚拟透传"};
	public static final String[] WELCOME = {"Welcome", "欢迎语"};
}
