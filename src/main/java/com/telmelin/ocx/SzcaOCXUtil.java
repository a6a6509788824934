/*
 * Wraps an ActiveX PKI control, reached through the JACOB COM bridge, as static helpers for
 * logging into a key device, reading certificates and their fields, signing and verifying, and
 * symmetric and envelope encryption of strings and files. One static component is shared; init
 * always replaces it and logs in, while getCertificate, getCertDetail and genRandomKey create it
 * only when it is still null. The other helpers that use it call component.getObject() directly,
 * so one of those methods must have run first. Each helper forwards its arguments to one named
 * control method and turns the returned Variant into a string, a byte array or a boolean.
 */
package com.telmelin.ocx;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;

public class SzcaOCXUtil {
	/**
	 * Null until init or a lazily creating helper sets it; used by every helper except
	 * getSignPicture and clear.
	 */
	private static ActiveXComponent component = null;

	/**
	 * Builds a new component each time, then runs the setup calls in this order; the earlier
	 * results are overwritten unchecked, so only the login status decides the result.
	 */
	public static boolean init(String password){
		Dispatch obj = null;
		Variant form = null;
		component = new ActiveXComponent("SZCAPKI.SZCAPKICtrl.1");
		// 得到控件本身
		obj=component.getObject();
		// 初始化证书，取证书列表等。
		form = Dispatch.call(obj, "AxInitAll");
		// 设置CSP（支持安全手段一、二，直接调用锁内CSP；安全手段三，调用软算法）
		form = Dispatch.call(obj, "AxSetCSP", "EnterSafe ePass3000GM CSP For SZCA v1.0");
		// 设置安全手段一列出颁发者证书本过滤属性（VerA为中级CA的标识（OU或者C等），后面三个参数要一并传，只需要跟上前面数据，其他的用#补齐。SH属性不配默认全查）
		form = Dispatch.call(obj, "AxSetCertFilterStrP1", "SC;SZCA;#;#;#");
		// 获取安全手段一获取的kmc的client证书序号，控件默认是第一本。
		form=Dispatch.call(obj,"AxSetKeyUsbKeyP1");
		// 安全手段二、三登录USBkey
		form=Dispatch.call(obj, "AxLoginKey", password);
		// The control reports success as 0; any other status gives false.
		if(form.getInt() == 0) return true;
		return false;
	}

	/**
	 * Releases COM resources for the calling thread only and always returns true; the static
	 * component reference is kept.
	 */
	public static boolean clear(){
		// 本线程清理
		ComThread.Release();
		return true;
	}

	public static String getCertificate(String password,int certType){
		Dispatch obj = null;
		Variant form = null;
		if(component==null)
			component = new ActiveXComponent("SZCAPKI.SZCAPKICtrl.1");
		// 得到控件本身
		obj=component.getObject();
		//安全手段2或3获取用户证书
		// certType:
		//1:	用户签名证书
		//2:	用户加密证书
		form = Dispatch.call(obj,"AxExportUserCert", certType, "");
		// An empty string from the control is returned as null, so callers should test for null
		// rather than for an empty string.
		if(form.getString().equals("")) return null;
		return form.getString();
	}

	public static String getCertDetail(String certB64,int itemNo){
		Dispatch obj = null;
		Variant form = null;
		if(component==null)
			component = new ActiveXComponent("SZCAPKI.SZCAPKICtrl.1");
		// 得到控件本身
		obj=component.getObject();
		// Maps the caller's item number to the control's info code; the two differ, for example
		// item 3 sends 0x111 and item 10 sends 0x115.
		switch(itemNo){
		case 1:
			//使用者国家/地区
			form=Dispatch.call(obj, "AxGetB64CertInfo", certB64, 0x01);
			break;
		case 2:
			//使用者省/自治区
			form=Dispatch.call(obj, "AxGetB64CertInfo", certB64, 0x02);
			break;
		case 3:
			//使用者市/自治州
			form=Dispatch.call(obj, "AxGetB64CertInfo", certB64, 0x111);
			break;
		case 4:
			//使用者有效期从
			form=Dispatch.call(obj, "AxGetB64CertInfo", certB64, 0x21);
			break;
		case 5:
			//使用者有效期到
			form=Dispatch.call(obj, "AxGetB64CertInfo", certB64, 0x22);
			break;
		case 6:
			//使用者证书序列号
			form=Dispatch.call(obj, "AxGetB64CertInfo", certB64, 0x23);
			break;
		// Items 7 and 9 return fixed text without consulting the certificate or the control.
		case 7:
			return "广东省";
		case 9:
			return "深圳市";
		case 10:
			//使用者通用名称
			form=Dispatch.call(obj, "AxGetB64CertInfo", certB64, 0x115);
			break;
		case 11:
			//发行者省/自治区
			form=Dispatch.call(obj, "AxGetB64CertInfo", certB64, 0x35);
			break;
		case 12:
			form=Dispatch.call(obj, "AxGetB64CertInfo", certB64, 0x36);
			break;
		case 13:
			//发行者国家/地区
			form=Dispatch.call(obj, "AxGetB64CertInfo", certB64, 0x31);
			break;
		case 14:
			form=Dispatch.call(obj, "AxGetB64CertInfo", certB64, 0x32);
			break;
		case 15:
			form=Dispatch.call(obj, "AxGetB64CertInfo", certB64, 0x33);
			break;
		case 19:
			form=Dispatch.call(obj, "AxGetB64CertInfo", certB64, 0x34);
			break;
		case 20:
			//公用密钥参数
			form=Dispatch.call(obj, "AxGetB64CertInfo", certB64, 0x8);
			break;
		// Any other item, such as 0, 8, 16 to 18 or anything above 20, returns a fixed placeholder
		// string rather than null.
		default:
			return "暂无信息";
		}
		return form.getString();
	}

	/**
	 * Returns a new symmetric key as a string; main passes this string as randomKey to encryptData
	 * and decryptData.
	 */
	public static String genRandomKey(){
		if(component==null)
			component = new ActiveXComponent("SZCAPKI.SZCAPKICtrl.1");
		// 得到控件本身
		Dispatch obj = null;
		Variant form = null;
		obj=component.getObject();
		form =  Dispatch.call(obj, "AxCreateSymmKey");
		return form.getString();
	}

	/**
	 * Only originData reaches the control; the signature comes back as a string, which
	 * verifySignData takes as its signData argument.
	 */
	public static String signData(String originData,int signMethod,int signFlag){
		// 得到控件本身
		Dispatch obj = null;
		Variant form = null;
		obj=component.getObject();
		form=Dispatch.call(obj, "AxSignData", originData);
		return form.getString();
	}

	/**
	 * Same control call with a byte array argument; the Base64 text returned is decoded into raw
	 * signature bytes.
	 */
	public static byte[] signData(byte[] originData) throws IOException {
		// 得到控件本身
		Dispatch obj = null;
		Variant form = null;
		obj=component.getObject();
		form=Dispatch.call(obj, "AxSignData", originData);
		return Base64.decode(form.getString());
	}

	public static boolean verifySignData(String originData,String signData,int signMethod,String strCert){
		// 得到控件本身
		Dispatch obj = null;
		Variant form = null;
		obj=component.getObject();

		// The control takes the signature first, then the original data, then the certificate,
		// unlike this method's parameter order; status 0 means the signature checks out.
		form=Dispatch.call(obj, "AxVerifyData",signData, originData, strCert);
		if(form.getInt() == 0) return true;
		return false;
	}

	public static String encryptData(String data,String randomKey,int encryptMethod){
		// 得到控件本身
		Dispatch obj = null;
		Variant form = null;
		obj=component.getObject();
		// The key string goes to the control as given, so the same string must be passed to
		// decryptData to recover the data.
		form=Dispatch.call(obj,"AxSymmEncryptData", data, randomKey);
		return form.getString();
	}

	public static String decryptData(String data,String randomKey,int encryptMethod){
		// 得到控件本身
		Dispatch obj = null;
		Variant form = null;
		obj=component.getObject();
		form=Dispatch.call(obj,"AxSymmDecryptData",data,randomKey);
		return form.getString();
	}

	/**
	 * Works on file paths rather than contents, with status 0 reported as true.
	 */
	public static boolean encryptFile(String inFile,String outFile,String randomKey,int encryptMethod){
		// 得到控件本身
		Dispatch obj = null;
		Variant form = null;
		obj=component.getObject();
		form=Dispatch.call(obj,"AxSymmEncryptFile",inFile,outFile,randomKey);
		if(form.getInt() == 0) return true;
		return false;
	}

	public static boolean decryptFile(String inFile,String outFile,String randomKey,int encryptMethod){
		// 得到控件本身
		Dispatch obj = null;
		Variant form = null;
		obj=component.getObject();
		form=Dispatch.call(obj,"AxSymmDecryptFile",inFile,outFile,randomKey);
		if(form.getInt() == 0) return true;
		return false;
	}

	public static String encryptPubKey(String data,String cert,int encryptMethod){
		// 得到控件本身
		Dispatch obj = null;
		Variant form = null;
		obj=component.getObject();
		// Envelope-encrypts data for the given certificate string; main passes the encryption
		// certificate exported with certType 2.
		form=Dispatch.call(obj,"AxEnveEncryptData",data,cert);
		return form.getString();
	}

	public static String decryptPriKey(String data,int encryptMethod){
		// 得到控件本身
		Dispatch obj = null;
		Variant form = null;
		obj=component.getObject();
		// Takes no certificate; the control opens the envelope itself.
		form=Dispatch.call(obj,"AxEnveDecryptData",data);
		return form.getString();
	}

	/**
	 * Uses a separate component created on each call and never stored in the static field; the
	 * result is converted with toString rather than getString.
	 */
	public static String getSignPicture(){
		ActiveXComponent seal = new ActiveXComponent("SZCAPDFSignCom.SZCAPdfSigner.1");
		Dispatch obj = null;
		Variant form = null;
		obj = seal.getObject();
		form = Dispatch.call(obj,"GetSealDataFromKey");
		return form.toString();
	}

	public static String signP1(String strBase64){
		Dispatch obj = null;
		obj=component.getObject();
		Variant form = Dispatch.call(obj,"AxSignP1FromB64",strBase64);
		// 签名结果按字节逆序后重新Base64编码
		byte[] data = Base64.decode(form.toString());
		byte[] dataNew = new byte[data.length];
		// Index i takes data[length - 1 - i], so decoded bytes 01 02 03 become 03 02 01; an empty
		// result stays empty and gives an empty string.
		for(int i = 0; i < data.length; i ++ ){
			dataNew[i] = data[data.length - i -1];
		}
		return new String(Base64.encode(dataNew));
	}

	/**
	 * Calls init first so the static component exists and the device is logged in, then the
	 * export, signing, symmetric and envelope calls, and clear last.
	 */
	public static void main(String[] args) {
		System.out.println("init : " + SzcaOCXUtil.init("123456"));

		String cert = SzcaOCXUtil.getCertificate("123456",1);
		System.out.println("签名证书 : " + cert);

		String randomKey = SzcaOCXUtil.genRandomKey();
		System.out.println("genRandomKey : " + randomKey);

		String signData = SzcaOCXUtil.signData("123456",1,1);
		System.out.println("signData : " + signData);

		// Verifies against the signing certificate exported with certType 1.
		System.out.println("verifySignData : " + SzcaOCXUtil.verifySignData("123456",signData,1,cert));

		String strBase64 = new String(Base64.encode("123".getBytes()));
		String result = SzcaOCXUtil.signP1(strBase64);
		System.out.println(result);

		// Reuses cert for the encryption certificate, which encryptPubKey below needs.
		cert = SzcaOCXUtil.getCertificate("123456",2);
		System.out.println("加密证书 : " + cert);

		String encryptData = SzcaOCXUtil.encryptData("123456",randomKey,1);
		System.out.println("encryptData : " + encryptData);

		System.out.println("decryptData : " + SzcaOCXUtil.decryptData(encryptData,randomKey,1));

		String data = SzcaOCXUtil.encryptPubKey("123456",cert,1);
		System.out.println("encryptPubKey : " + data);

		System.out.println("decryptPriKey : " + SzcaOCXUtil.decryptPriKey(data,1));

		SzcaOCXUtil.clear();
	}

}
