/*
 * Holds three animation names read from a DOM element. The no-argument constructor leaves every
 * field null. The title field is set only through its setter, because the constructor never reads
 * it.
 */
package lpm.kz.kopilka.objects;

import org.w3c.dom.Element;

public class GiftAnimation {
	private String titleAnimationXml = "";
	private String enabledAnimationXml = "enabledAnimation";
	private String disabledAnimationXml = "disabledAnimation";
	private String activateAnimationXml = "activatedAnimation";

	private String titleAnimation;
	private String enabledAnimation;
	private String disabledAnimation;
	private String activateAnimation;

	public GiftAnimation() {

	}

	/**
	 * Exceptions are printed and swallowed, so a missing tag stops reading at that point. For
	 * example, if disabledAnimation is absent, the activate value is kept and the disabled and
	 * enabled values stay null.
	 */
	public GiftAnimation(Element element) {
		try {
			setActivateAnimation(element.getElementsByTagName(activateAnimationXml).item(0).getTextContent());
			setDisabledAnimation(element.getElementsByTagName(disabledAnimationXml).item(0).getTextContent());
			setEnabledAnimation(element.getElementsByTagName(enabledAnimationXml).item(0).getTextContent());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getTitleAnimation() {
		return titleAnimation;
	}

	public void setTitleAnimation(String titleAnimation) {
		this.titleAnimation = titleAnimation;
	}

	public String getEnabledAnimation() {
		return enabledAnimation;
	}

	public void setEnabledAnimation(String enabledAnimation) {
		this.enabledAnimation = enabledAnimation;
	}

	public String getDisabledAnimation() {
		return disabledAnimation;
	}

	public void setDisabledAnimation(String disabledAnimation) {
		this.disabledAnimation = disabledAnimation;
	}

	public String getActivateAnimation() {
		return activateAnimation;
	}

	public void setActivateAnimation(String activateAnimation) {
		this.activateAnimation = activateAnimation;
	}

}
